/*
 * Pairs a media Player with the repeat count to use with it.
 */
package unnamed;

import javax.microedition.media.Player;

public final class PlayerSlot {
	public Player player;
	public int repeatCount = 0;

	public PlayerSlot(Player player, int repeatCount) {
		this.player = player;
		this.repeatCount = repeatCount;
	}
}
