package app.core.objects;

/**
 * The bookkeeping of one open repeat block in a running flow. The block body has run once when
 * doNext is first called, so for an amount of N, doNext answers true N-1 times.
 */
public class RepeatObject {

	private int amount = 1;
	private int startIndex = 0;
	private int passesDone = 0;

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * @return the index of the repeat action that opened the block
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Counts the pass that just ended.
	 *
	 * @return true when the body must run once more
	 */
	public boolean doNext() {
		passesDone++;
		// With an amount of 3 the calls return true, true, false. With 0 or 1 the first call
		// returns false, since the body already ran once.
		return passesDone < amount;
	}
}
