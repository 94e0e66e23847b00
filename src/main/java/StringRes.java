/**
 * The game's texts: the long texts that GameCanvas wraps into lines, and the labels that
 * SpriteBank draws.
 */
public final class StringRes {

    /**
     * Every tip starts empty, so unset ids give "" rather than null.
     */
    public static final String[] TIPS = new String[69];

    /**
     * Ids 11 and 12 are the sound row's on and off texts, swapped by the menu.
     */
    public static final String[] LABELS = {
        "", "", "", "", "", "", "",
        "开始游戏", "选择赛道", "游戏帮助", "关于", "声音:开", "声音:关", "退出游戏",
        "", "选择赛道", "选择赛车", "赛道难度", "对手实力", "参考用时",
        "入门赛车", "进阶赛车", "顶级赛车"
    };

    static {
        for (int i = 0; i < TIPS.length; i++) TIPS[i] = "";
        TIPS[21] = "比赛操作||上键或2键:加速||下键或8键:刹车||左右键或4、6键:转向||确认键或5键:氮气加速"
                + "||右软键:退出比赛||比赛规则||赛车自动换挡。驶出路面会减速,弯道会把赛车推向外侧。"
                + "跑完三圈后比赛结束,记录名次、全程用时和单圈最快用时。||完成比赛可解锁下一辆赛车。"
                + "||菜单操作||上下键选择,确认键或左软键确定,右软键返回。";
        TIPS[22] = "一款手机赛车游戏。";
        TIPS[68] = "确定退出游戏吗?||左软键:是||右软键:否";
    }
}
