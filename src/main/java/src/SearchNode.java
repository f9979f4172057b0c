package src;

final class SearchNode {

    /**
     * Singly linked through next, with four int bounds and a level per node.
     */
    int left;

    int top;

    int right;

    int bottom;

    int level;

    SearchNode next;
}
