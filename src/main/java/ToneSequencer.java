public class ToneSequencer {

    public int pitchTable[] = { // The sequence of notes
        0, -2, -1, 2, 0, 1, 0, -2, 0, 3, -3, 0, -2, 0, -3, 0, 3,
        0, 3, -3, 3, -3, 0, -2, 0
    };
    public int detuneTable[] = { // The sequence of detunes for each note
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    public int durationTable[]
            = {1400, 1000, 1200, 800, 1200, 400, 1000, 400, 400, 400,
        600, 1200, 500, 900, 300, 1700, 300, 900, 500, 1000, 800, 400, 700, 900, 500
        };
    // The length of the default tune, the sum of durationTable
    public int totalTicks = 19400;
    ////////////////////////////////////////////////////////////////////////////
    public int startTimes[];   // The time when each note starts
    public int endTimes[];     // The time when each note ends
    //////////////////////////////////////////////////////////////////
    // Reciprocals of the note durations and of the note table entries
    public int gainLeft[], gainRight[];
    //////////////////////////////////////////////////////////////////
    public int noteCount;        // The number of notes
    public int totalLength;       // The length of the tune, in ticks
    //////////////////////////////////////////////////////////////////
    public int durations[];        // The durations of all the notes
    public int pitches[];           // The raw pitches of all the notes
    public int levels[];             // The detunes of all the notes
    //////////////////////////////////////////////
    public int mode;
    //////////////////////////////////////////////////////////////////
    public int eventStarts[];  // The lengths of events
    public int eventLevels[];  // The levels of events
    //////////////////////////////////////////////////////////////////
    public int eventAmps[];
    public int eventEnds[];
    public int eventCount;     // The total number of events
    //////////////////////////////////////////////////////////////////
    public final int baseMode = 1;
    //////////////////////////////////////
    public int decayStart = 0;
    public int decayEnvelope[];     // Decay envelope, each step 7/8 of the previous
    //////////////////////////////////////////////////////////////////
    public Segment segments[] = null;
    //////////////////////////////////////////////////////////////////
    public int randomOffsets[];
    // Powers of 71970/65536 minus one, largest first
    public int lookupTable[] = null;
    ////////////////////////////////////////////////////////////////////////////
    public GameScreen engine;
    public int currentPattern[];
    public int segmentKind;
    ////////////////////////////////////////////////////////////////////////////
    // Triples of time, kind and side
    public int patternA[] = {
        0, 13, 2,
        17600, 15, 2,
        2580, 20, 0,
        2680, 21, 0,
        7080, 21, 0,
        6850, 20, 0,
        6650, 21, 0,
        18950, 20, 0,
        17950, 21, 1,
        5050, 20, 0,
        11550, 21, 1,};
    public int patternB[] = {
        0, 13, 2,
        2580, 20, 0,
        2680, 21, 0,
        7080, 21, 0,
        6850, 20, 0,
        6650, 21, 0,
        5050, 20, 0
    };

    ///////////////////////////////////////////////////////////////////////////
    public ToneSequencer(GameScreen main) {
        engine = main;

        eventStarts = new int[16];
        eventLevels = new int[16];
        eventEnds = new int[16];
        eventAmps = new int[16];

        decayEnvelope = new int[64];
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setMode(int mode) {
        GameCanvas.sleepMillis(20);

        this.mode = mode;
        // Modes 0 and 1 share the default tables; every other mode uses the fast ones.
        if(mode != 0 && mode != 1) {
            durations = fastDurations;
            pitches = fastPitches;
            levels = fastLevels;
        }
        else {
            durations = durationTable;
            pitches = pitchTable;
            levels = detuneTable;
        }

        noteCount = durations.length;

        startTimes = new int[noteCount];
		endTimes = new int[noteCount];

        gainLeft = new int[noteCount];
		gainRight = new int[noteCount];

        GameCanvas.sleepMillis(20);

        // Determine the start and end times of all notes
		for(int i = 0; i < noteCount; ++i) {
			// Notes play back to back: durations 1400 and 1000 give starts 0 and 1400 and ends
			// 1400 and 2400.
			if (i == 0) startTimes[i] = 0;
			else startTimes[i] = endTimes[i - 1];
            endTimes[i] = startTimes[i] + durations[i];
        } // for
        totalLength = endTimes[noteCount - 1];

        for(int i = 0; i < noteCount; ++i) {
			gainLeft[i] = FixedMath.divide(65536, durations[i] << 16);
			int pitch = pitches[i];
            // Rests (pitch 0) leave gainRight at 0.
            if(pitch != 0) {
                byte note = toByteShift(pitch);
				int level = engine.audio.getNoteTable()[note];
				gainRight[i] = FixedMath.divide(65536, level);
            }
        } // for (all notes)
    }
    public byte toByteShift(int value) {
        // The sign is ignored, so pitches -3..3 map to table indices 2 to 5.
        if (value < 0) value = -value;
        return (byte) (5 - value);
    }
    /** Sum of pitch times duration over the 400 ticks that follow
     * the given fixed-point time, starting at the given note.
     */
    public int integrate(int position, int start) {
        int sum = 0;
		int offset = 400;
		// Rounds the 16.16 position to the nearest tick.
		int time = (position + (1 << 15)) >> 16;

        int i = start;
        // Assumes the start note covers the time. Each note ending inside the window adds pitch
        // times its overlap, and the walk wraps past the last note. E.g. time 1300 from note 0 of
        // the default tune gives 100 ticks of pitch 0, then 300 of -2, for a sum of -600.
        while ((endTimes[i] - time) < offset) {
            offset -= endTimes[i] - time;
            sum += pitches[i] * (endTimes[i] - time);

            time += endTimes[i] - time;
            ++i;
            if(i >= noteCount) {
                i -= noteCount;
                time -= totalLength;
            }
        }
        // Add the last one
        sum += pitches[i] * offset;
        return sum;
    }
    /** Find the index of that note which covers the time argument */
    public int indexAt(int time) {
        int end = 0;
        for(int i = 0; i < noteCount; ++i) {
            end += durations[i];
            // The strict comparison puts a boundary time in the later note. Times at or past the
            // end, and negative times, give 0.
            if(end > time) return i;
        }
        return 0;
    }
    /** Using the time argument, set the current note index
     * and the index of the note after it.
     */
	public void updateState(Slider slider) {
		slider.note = indexAt((slider.z + (1 << 15)) >> 16);
		slider.nextNote = slider.note + 1;
		// After the last note, the next note wraps to the first.
		if(slider.nextNote >= noteCount) slider.nextNote = 0;
    }

	public void buildSegments() {
		// Pick the pattern and the segment kind for the mode
		if(mode == 0) { currentPattern = patternA; segmentKind = 3; }
		else if(mode == 1) { currentPattern = patternA; segmentKind = 4; }
		else { currentPattern = patternB; segmentKind = 5; }

		final int symmetricAmpA = 111410;
		final int symmetricAmpB = 91750;
		final int symmetricAmpC = 75366;
		final int partB = 200;
		final int partC = 300;

		// Seed the random generator
		GameCanvas.seedRandom(100 * 1000L);

        int partAlimit = totalLength / partC;
        int partBlimit = totalLength / partB;

		// Sized exactly for the three loops below. With the default tune (19400 ticks) and
		// patternA that is 64 + 2 * 97 + 11 = 269 entries.
		segments = new Segment[partAlimit + 2 * partBlimit + currentPattern.length / 3];
		int index = 0;

        // Starting at 150 with steps of 300 means these never land on a tick of the paired
        // segments below.
        int tick = 150;
		for(int i = 0; i < partAlimit; ++i) {
			// One segment every partC ticks, alternating sides
			int amp = ((i & 1) == 1) ? +symmetricAmpC : -symmetricAmpC;
			// Negative x always gets mirror 8192 and positive x gets mirror 0, here and in the
			// paired loop.
			addSegment(tick << 16, amp, 9, index++, (i & 1) == 1 ? 0 : 8192);

            tick += partC;
        } // for
        tick = 0;

		for(int i = 0; i < partBlimit; ++i) {
            // A pair of segments every partB ticks, one on each side
            final int amp = ((i & 1) == 1)
                    ? + symmetricAmpB
					: - symmetricAmpB;
			addSegment(tick << 16, -amp, segmentKind, index++, (i & 1) == 0 ? 0 : 8192);
			addSegment(tick << 16, amp, segmentKind, index++, (i & 1) == 1 ? 0 : 8192);

			tick += partB;
        } // for


		// Pattern times are not in order, so the array is not ordered by z until sortSegments
		// runs.
		for(int i = 0; i < (currentPattern.length / 3); ++i) {
            // Add the segments of the pattern
            final int amp = currentPattern[3 * i + 1];
			final int time = currentPattern[3 * i + 0];
			final int kind = currentPattern[3 * i + 2];
			Segment seg = new Segment();
			seg.z = (time << 16);
			seg.setKind(amp);
			if(seg.isSmall) {
				seg.x = (kind == 0) ? 22282 : -37136;
                seg.mirror = 0;
			} else if(seg.isLarge) {
				seg.x = (kind == 0) ? (symmetricAmpA) : -(symmetricAmpA);
				seg.mirror = kind == 0 ? 0 : 8192;
			} else {
            if(kind == 2) {
				seg.x = 0;
            }
            else  {
				seg.x = (kind == 0) ? (symmetricAmpB) : -(symmetricAmpB);
            }
				seg.mirror = kind == 0 ? 0 : 8192;
            }

			setSegment(seg, index++);

		} // for

	}
	private void addSegment(int z, int amp, int kind, int index, int mirror) {
		final Segment seg = new Segment();
		seg.z = z;
		seg.setKind(kind);
		seg.x = amp;
		seg.mirror = mirror;
		segments[index] = seg;
    }
	private void setSegment(Segment seg, int i) {
            segments[i] = seg;
    }
    /* Find the farthest segment ahead whose distance is still within lookupTable[0]. */
    public int findFarthest(int z) {
        int farthest = -1;
        int index = -1;

        for(int i = 0; i < segments.length; ++i) {
            final int distance = wrapDistance(z, segments[i].z);
            // Returns -1 when nothing is in range, and on equal distances the later index wins.
            // lookupTable must be built first.
            if(distance <= lookupTable[0] && distance >= farthest) {
                farthest = distance; index = i;
            }
        }

        return index;
    }
    public int wrapDistance(int z, int seg_z) {
        int distance = seg_z - z;
        // Segments behind z count as one loop ahead. totalLength << 16 stays within int while the
        // tune is under 32768 ticks; the fast tune is 28100.
        if(distance < 0) distance += totalLength << 16;
        return distance;
    }

    public void buildLookup() {
        final int scale = 71970;
        lookupTable = new int[64];
        for(int i = 0; i < 64; ++i) {
			// The index is reversed so lookupTable[0] holds the highest power, the reach used by
			// findFarthest.
			lookupTable[64 - i - 1] = FixedMath.pow(scale, i + 1) - (1 << 16);
        }
    }

    public void sortSegments() {
        boolean sorted = false;
        int limit = segments.length - 1;
		while (!sorted) {
            sorted = true;
            for(int i = 0; i < limit; ++i) {
                // The strict comparison keeps equal z values in their order. Each pass moves the
                // largest to the end, so the range shrinks.
                if(segments[i + 1].z < segments[i].z) {
                    final Segment temp = segments[i];
                    segments[i] = segments[i + 1];
                    segments[i + 1] = temp;
                    sorted = false;
                }
            } // for
            --limit;
        } // while
    } // sort

    //////////////////////////////////////////////////////////////////////
    public void emitEvents() {
		final GameScreen engine = this.engine;

        int time = engine.trackTime;
        int index = engine.trackNote;
        int offset = 400 << 16;

        int level = 1 << 16;
        eventCount = 0;
        int step;

        // The first event keeps level 1.0 (1 << 16); later ones take the note's detune shifted by
        // trackLevel.
        step = (endTimes[index] << 16) - time;
        // A note ending exactly at the window end adds its event and then a zero-length final
        // event. At most 16 events fit, and the shortest note (300 ticks) keeps the count to a
        // few.
        while (step <= offset) {
            addEvent(step, level);
            offset -= step;

            time += step;
            ++index;

            if(index >= noteCount) {
                index -= noteCount;
                time -= totalLength << 16;
            } // wrap to the start of the tune
            step = (endTimes[index] << 16) - time;
            level = levels[index] - (engine.trackLevel - (1 << 16));
        } // while

        addEvent(offset, level);

    }
    public int computeLevel(Slider slider) {
        final int t = slider.z + (1 << 15);
        int offset = endTimes[slider.note] - (t >> 16);
        // Within the last 300 ticks of a note, the level moves linearly toward the next note's
        // level; an offset of 150 gives half the difference.
        if(offset <= 300) {
            final int diff = (levels[slider.nextNote]
                    - levels[slider.note]);
			int change = FixedMath.multiply(diff, FixedMath.divide(((300 - offset) << 16), (300 << 16)));
            return levels[slider.note] + change;
        }
        else return levels[slider.note];
    }

    public void buildDecay() {
        int envGain = decayStart;
        for(int i = 0; i < 64; ++i) {
            decayEnvelope[i] = (envGain >> 4);
            // The shifts give 1/2 + 1/4 + 1/8 = 7/8 with truncation. E.g. 4096 is stored as 256
            // and becomes 3584, which is stored as 224; small values decay to 0.
            envGain = (envGain >> 1) + (envGain >> 2) + (envGain >> 3);
        }
    }

    public void buildRandom() {
		// Fill with random values
        randomOffsets = new int[64];
        for(int i = 0; i < 64; ++i) randomOffsets[i] = GameCanvas.randomInt(0, 100);
    }

    public void computeEvents() {
        // Scale each event length to 64 units per 400 ticks and
        // accumulate the scaled lengths weighted by the event levels.
        int temp = 0;
        int offset = 0;
		int i;
        for(i = 0; i < eventCount; ++i) {
            final int low = eventLevels[i];
            offset += eventStarts[i];
			final int arg = eventStarts[i];
			// Scales to 64 units per 400 ticks, so a 200-tick event becomes 32. eventEnds is a
			// running sum, not a per-event value.
			final int scaled = FixedMath.multiply(arg, FixedMath.divide(1 << 22, 400 << 16));
            eventAmps[i] = (scaled + (1 << 15)) >> 16;
            temp += FixedMath.multiply(scaled, low);
            eventEnds[i] = (temp + (1 << 15)) >> 16;
        }

    }

    public void addFinalEvent() {
        {
            eventAmps[0] = 0x40;

			// This equals the rounded posY plus 2, e.g. a posY of 10.0 gives 12. 0x40 spans the
			// whole 64-unit window.
			eventEnds[0] = 64 - (62 - ((engine.posY + (1 << 15)) >> 16));
            eventCount = 1;
        }
    }


    public void addEvent(int length, int level) {
        // There is no bounds check, and the arrays hold 16 events.
        eventStarts[eventCount] = length;
        eventLevels[eventCount] = level;
		++eventCount;
	}

    public int fastDurations[] = { // The sequence of durations for each note
        1500, 2300, 1800, 800,
		2100, 2400, 2000, 2200,
		1000, 1900, 1300, 1000,
		900,  1000, 1000, 1000,
		900,  1000, 2000
    };
    public int fastPitches[] = { // The sequence of notes with raw pitches
        0, -1, -2, 2, 0, -1, -1, 0, 2, 0, -1, -3, 0, 1, -1, -2, 0, 2, 0
    };
    public int fastLevels[] = { // The sequence of notes with detunes
        0, 19660, 6553, 19660, 0, -32768, -13108, 0, 0, 0, 0,
		0, 0, -26215, -26215, 0, 0, 26214, 0
    };
}
