// 战斗中的状态效果：类型与剩余回合数，每回合 update() 减一，减到 0 即失效
public class StatusEffect {
    public static final int STUN = 0;
    public int type;
    public int rounds;

    public StatusEffect(int type, int rounds) {
        this.type = type;
        this.rounds = rounds;
    }

    public void update() {
        --this.rounds;
    }

    /**
     * Zero or fewer rounds count as expired, so an effect made with 0 rounds expires before any
     * update.
     */
    public boolean isExpired() {
        return this.rounds <= 0;
    }

    public void release() {
    }
}
