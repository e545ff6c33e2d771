public class StatusEffect {
	public int type;

	public void update() {
	}

	public boolean isExpired() {
		return true;
	}

	public void release() {
	}
}
