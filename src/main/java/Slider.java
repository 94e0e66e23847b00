/**
 * Models a value, current, that climbs through a fixed set of steps. Each step has a gain rate
 * (levels), a lower bound (targets) and an upper target (thresholds), and each of these is scaled
 * by ratioA when the step is entered. Each update call raises current toward the step's upper
 * target, drains it when decaying or sinking is set, and then moves up a step once current has
 * stayed at the upper target long enough, or down a step when current falls below the lower bound.
 * Step changes tell the listener only when getState() from the base class returns 1.
 * setThresholds, setTargets and setLevels must all run before update, and setThresholds sets the
 * divisor used to turn current into a fraction of the last threshold.
 */
public class Slider extends Segment {

   public int flag;
   public int startValue;
   public int endValue;
   public int phase;

   public int activeIndex = -1;
   public boolean isLocked = false;
   public int note = 0;
   public int nextNote = 1;
   public int baseSpeed = 0;
   public int bonus = 0;
   public int ceiling = 65536;
   public int limit = 65536;
   public int current = 0;
   public int reference;
   public int extra = 0;
   public int accumulator = 0;
   public int tempo = 0;
   public int capacity = 131072;
   private int startLevel = 196608;
   private int threshold = 39322;

   /**
    * Time since the last step change. setIndex resets it, and accumulate uses it to ramp the gain
    * up on steps above 0.
    */
   private int elapsed;
   private int targetValue;
   /**
    * Upper target of the current step, thresholds[index] scaled by ratioA. Gain stops here unless
    * boosting.
    */
   private int currentTarget;

   private boolean boosting;
   private int divisor;
   private int counter;
   /**
    * Time current has stayed at or above the upper target. Stepping up needs 16384 (a quarter in
    * 16.16), unless mode is 999.
    */
   private int waitTicks;

   public byte index;
   public byte count = 1;
   private byte maxIdx;

   public int[] levels;
   public int[] targets;
   public int[] thresholds;

   public int mode = 0;
   public boolean rising;
   public boolean accelerating;
   public boolean decaying;
   public boolean sinking;
   public int ratioA = 65536;
   public int ratioB = 65536;
   public int ratioC = 65536;
   public int maxDrain = 10485760;
   public int maxFill = 9830400;
   public int lastRecord = -1;

   public GameScreen listener;
   public boolean finished;
   public int stepCount = 1;

   public Slider() {
  }

   public Slider(GameScreen listener) { this.listener = listener; }

   /**
    * Gain comes before drain, and both come before the step check, so a step change is judged on
    * this tick's final value. Returns true when the step changed.
    */
   public boolean update(int delta) {
      onUpdate(delta);
      accumulate(delta);
      applyDrain(delta);
      return updateState(delta);
   }

   private void onUpdate(int delta) {
  }

   /**
    * divisor is 65536 divided by the last threshold, so current at the last threshold reads as
    * 65536. For example, with a last threshold of 131072, a current of 65536 reads as 32768.
    */
   public int getCurrent() { return FixedMath.multiply(this.current, this.divisor); }

   public int getScaled(int value) { return FixedMath.multiply(value, this.divisor); }

   private void startBoost() { this.boosting = true; }

   private void stopBoost() {
      this.startLevel = 196608;
      this.boosting = false;
  }

   public void setBoosting(boolean on) {
      if (on && this.startLevel > 0) this.startBoost();
      else this.stopBoost();
  }

   private void accumulate(int delta) {
      int rate = 0;
      int limitValue = 0;
      if (this.boosting) {
         // While boosting, the gain is 3.5 times the reference rate (229376) and the limit is
         // about 1.4 times the upper target (91750).
         rate = FixedMath.multiply(this.reference, 229376);
         limitValue = FixedMath.multiply(this.currentTarget, 91750);
      } else if (this.accelerating) {
         rate = this.reference;
         limitValue = this.currentTarget;
      }
      if (rate > 0 && this.current < limitValue) {
         // On steps above 0, the gain ramps from 0 to full with time since the step change until
         // elapsed reaches threshold (about 0.6 in 16.16).
         if (this.index > 0 && this.elapsed < this.threshold) rate = FixedMath.multiply(rate, FixedMath.divide(FixedMath.clamp(0, this.threshold, this.elapsed), this.threshold));
         this.current += FixedMath.multiply(rate, delta);
         if (this.current > limitValue) this.current = limitValue;
      }
  }

   private void applyDrain(int delta) {
      if (this.decaying) {
         // decaying takes priority over sinking, and either way current never goes below 0.
         this.current -= FixedMath.multiply(this.maxDrain, delta);
         if (this.current < 0) this.current = 0;
      } else if (this.sinking) {
         this.current -= FixedMath.multiply(this.maxFill, delta);
         if (this.current < 0) this.current = 0;
      }
  }

   private boolean updateState(int delta) {
      boolean changed = false;
      // Moves up only below maxIdx and only after waitTicks has built up. While current is below
      // the upper target and above the lower bound, elapsed keeps growing.
      if (this.rising && this.current >= this.currentTarget && this.index < this.maxIdx) {
         if (this.mode == 999 || this.waitTicks >= 16384) {
            this.next();
            this.waitTicks = 0;
            changed = true;
         } else if (this.mode != 999) this.waitTicks += delta;
      } else if (this.rising && this.current < this.targetValue && this.index > 0) {
         this.previous();
         if (this.mode != 999) this.waitTicks = 0;
         changed = true;
      } else if (this.mode != 999 && this.waitTicks != 0) this.waitTicks = 0;
      else this.elapsed += delta;
      // Without a boost, any excess above the upper target bleeds off at 7864320 (120 in 16.16)
      // per unit of delta. This is how a boosted value settles after the boost ends, or after a
      // step down.
      if (!this.boosting && this.current > this.currentTarget) this.current -= FixedMath.multiply(7864320, delta);
      return changed;
  }

   public int getStep(int step) {
      return this.thresholds[step];
  }

   public int getTarget() { return this.currentTarget; }

   public int getMaxStep() { return this.thresholds[this.count - 1]; }

   /**
    * Bounded by count - 1 only. updateState applies the maxIdx cap before calling next.
    */
   public void next() {
      if (this.index < this.count - 1) {
         this.setIndex((byte) (this.index + 1));
         if (this.getState() == 1) this.listener.onNext();
      }
  }

   public void previous() {
      if (this.index > 0) {
         this.setIndex((byte) (this.index - 1));
         if (this.getState() == 1) this.listener.onPrevious();
      }
  }

   /**
    * index must be valid for all three arrays. Each value is scaled by ratioA here, whereas the
    * set methods below store the raw value for the current index.
    */
   public void setIndex(byte index) {
      this.index = index;
      this.targetValue = FixedMath.multiply(this.targets[this.index], this.ratioA);
      this.currentTarget = FixedMath.multiply(this.thresholds[this.index], this.ratioA);
      this.reference = FixedMath.multiply(this.levels[this.index], this.ratioA);
      this.elapsed = 0;
  }

   public byte getIndex() { return this.index; }

   public void goLast() { this.setMaxIndex((byte) (this.count - 1)); }

   /**
    * Lowering the cap below the current step drops straight to the cap.
    */
   public void setMaxIndex(byte maxIdx) {
      this.maxIdx = maxIdx;
      if (this.maxIdx < this.index) this.setIndex(this.maxIdx);
  }

   public byte getMaxIndex() { return this.maxIdx; }

   public boolean isAtEnd() { return this.maxIdx == this.count - 1; }

   public void setCount(byte count) {
      this.count = count;
      this.maxIdx = (byte) (this.count - 1);
  }

   public int getCounter() { return this.counter; }

   public void setCounter(int value) { this.counter = value; }

   /**
    * Copies the values. The last entry must be non-zero, since it becomes the denominator of the
    * divisor.
    */
   public void setThresholds(int[] values) {
      this.thresholds = new int[values.length];
      for (int i = 0; i < this.thresholds.length; i++) this.thresholds[i] = values[i];
      this.currentTarget = this.thresholds[this.index];
      this.divisor = FixedMath.divide(65536, this.getMaxStep());
  }

   public void setTargets(int[] values) {
      this.targets = new int[values.length];
      for (int i = 0; i < this.targets.length; i++) this.targets[i] = values[i];
      this.targetValue = this.targets[this.index];
  }

   public void setLevels(int[] values) {
      this.levels = new int[values.length];
      for (int i = 0; i < this.levels.length; i++) this.levels[i] = values[i];
      this.reference = this.levels[this.index];
  }

   /**
    * Moves ratioC toward ratioB by 655 per unit of delta, about 0.01 in 16.16, and stops exactly
    * at ratioB rather than overshooting.
    */
   public void approachTarget(int delta) {
      if (this.ratioC < this.ratioB) {
         this.ratioC += FixedMath.multiply(655, delta);
         if (this.ratioC > this.ratioB) this.ratioC = this.ratioB;
      } else if (this.ratioC > this.ratioB) {
         this.ratioC -= FixedMath.multiply(655, delta);
         if (this.ratioC < this.ratioB) this.ratioC = this.ratioB;
      }
  }
}
