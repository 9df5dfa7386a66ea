/*
 * Records one grid cell with its cost so far, heuristic estimate, their sum, and a parent link for
 * tracing a path back.
 */
package unnamed;

// A cell visited by MapView.findPath
final class PathNode {
    int col;
    int row;
    int cost;
    int heuristic;
    int total;
    PathNode parent;

    PathNode(MapView map, int col, int row, int cost, int heuristic) {
        this.col = col;
        this.row = row;
        this.cost = cost;
        this.heuristic = heuristic;
        // Computed once here, so later changes to cost or heuristic leave total stale unless it is
        // reassigned.
        this.total = cost + heuristic;
    }
}
