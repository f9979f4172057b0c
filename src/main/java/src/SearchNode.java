package src;

final class SearchNode {

    /**
     * Linked back through parent, with a grid cell (x, y) and its A* costs per node: gCost from
     * the start, hCost estimated to the goal and totalCost their sum.
     */
    int x;

    int y;

    int gCost;

    int hCost;

    int totalCost;

    SearchNode parent;
}
