package unnamed;

/**
 * The track menu: the chosen item is the map the race loads.
 */
public final class ItemScene extends ScrollMenu {
    public ItemScene(MenuItem[] menuItems, int[][] keyMap) {
        super(menuItems, keyMap);
    }

    /**
     * The map number is set before the parent commit runs, so whatever that commit starts already
     * sees the chosen track.
     */
    public final void commitSelection() {
        // Item N is /map0N.map, with background colour N and best time N.
        RaceScene.setMapNumber(this.indexOfCurrent());
        super.commitSelection();
    }
}
