/*
 * FunGameClient whose enabled() returns false and whose other methods do nothing.
 */
package co.prilanex.android.client;

class DisabledFunGameClient implements FunGameClient {
	public DisabledFunGameClient() {}

	@Override
	public boolean enabled() {return false;}

	@Override
	public void start() {}

	@Override
	public void finish(int score) {}

	@Override
	public void forfeit() {}

	@Override
	public void abandon() {}

	@Override
	public void forceAbandon() {}
}
