/*
 * Runs an A* search on a tile grid with four-way moves and unit step cost. findPath converts pixel
 * coordinates to tiles and sets the goal that heuristic reads. It then repeatedly expands the open
 * node with the lowest total cost, feeding each walkable neighbour to relaxNeighbor, which skips
 * closed tiles and improves or adds open ones. setMap must have been called first, and the three
 * lists are instance state reset on every call.
 */
package src;

import java.util.Vector;

public final class PathFinder {
    private byte tileSizeUnused = 0;
    private byte tileSize = 24;     // 每个格子的像素大小
    private int mapHeight = 0, mapWidth = 0;

    /**
     * Indexed grid[x][y], so the first index runs over the width.
     */
    private byte[][] grid;  // 地图网格，0表示可通行，非0表示障碍

    private int goalX, goalY; // 终点坐标（格子坐标）

    private Vector closedList = new Vector();  // 存放已探索点，防止重复访问
    private Vector openList = new Vector();    // 存放待探索点（候选点）
    private Vector pathList = new Vector();    // 最终路径列表，保存路径坐标

    // 设置地图数据，宽度和高度为格子数量，grid为格子数据
    public final void setMap(byte[][] mapData, int width, int height) {
        grid = mapData;
        mapHeight = height;
        mapWidth = width;
    }

    // 主方法：寻找从起点到终点的路径
    // 传入像素坐标 startY, startX, endY, endX，返回路径点数组（每点为 {y, x}），没有路径返回null
    public final int[][] findPath(int startY_pixels, int startX_pixels, int endY_pixels, int endX_pixels) {
        // The lists are fields reused across calls, so leftovers from an earlier search must go.
        closedList.removeAllElements();
        openList.removeAllElements();
        pathList.removeAllElements();

        // 转换成格子坐标
        goalX = endX_pixels / tileSize;
        goalY = endY_pixels / tileSize;

        int startX = startX_pixels / tileSize;
        int startY = startY_pixels / tileSize;

        SearchNode startNode = new SearchNode();
        startNode.x = startX;
        startNode.y = startY;
        startNode.gCost = 0;
        startNode.hCost = heuristic(startNode.x, startNode.y);
        startNode.totalCost = startNode.gCost + startNode.hCost;
        openList.addElement(startNode);

        // Each iteration expands one node, so a goal that needs more than 200 expansions yields
        // null even when it is reachable.
        int maxIterations = 200; // 最大迭代次数，防止死循环

        for (int iter = 0; iter < maxIterations; iter++) {
            // 寻找 openList 中 f 值（总代价）最小的节点
            int minF = 999999999;
            SearchNode currentNode = null;
            for (int i = 0; i < openList.size(); i++) {
                if (((SearchNode) openList.elementAt(i)).totalCost < minF) {
                    minF = ((SearchNode) openList.elementAt(i)).totalCost;
                    currentNode = (SearchNode) openList.elementAt(i);
                }
            }
            // An empty open list means every reachable tile was explored without meeting the goal.
            if (currentNode == null) {
                // 无路径
                return null;
            }

            if (currentNode.x == endX_pixels / tileSize && currentNode.y == endY_pixels / tileSize) {
                // 找到目标，回溯路径
                SearchNode tempNode = currentNode;
                // The start node has no parent, so it is left out: the result lists the tiles
                // after the start up to the goal as {y, x}, and start equal to goal gives an empty
                // array.
                while (tempNode.parent != null) {
                    int[] pathPoint = {tempNode.y, tempNode.x};
                    pathList.addElement(pathPoint);
                    tempNode = tempNode.parent;
                }
                // 反转路径顺序，形成从起点到终点的正确路径
                int[][] finalPath = new int[pathList.size()][];
                for (int i = 0; i < finalPath.length; i++) {
                    finalPath[i] = (int[]) pathList.elementAt(pathList.size() - i - 1);
                }
                return finalPath;
            }

            int cx = currentNode.x;
            int cy = currentNode.y;

            // 处理四个方向邻居点：左、右、上、下
            if (isWalkable(cx - 1, cy)) relaxNeighbor(currentNode, cx - 1, cy);
            if (isWalkable(cx + 1, cy)) relaxNeighbor(currentNode, cx + 1, cy);
            if (isWalkable(cx, cy - 1)) relaxNeighbor(currentNode, cx, cy - 1);
            if (isWalkable(cx, cy + 1)) relaxNeighbor(currentNode, cx, cy + 1);

            // 将当前节点移动到 closedList，表示已探索
            closedList.addElement(currentNode);

            // 从 openList 中移除当前节点
            for (int i = 0; i < openList.size(); i++) {
                if (((SearchNode) openList.elementAt(i)).x == currentNode.x &&
                        ((SearchNode) openList.elementAt(i)).y == currentNode.y) {
                    openList.removeElementAt(i);
                    break;
                }
            }
        }
        // 达到最大迭代仍无路径
        return null;
    }

    // 处理邻居节点，更新开放列表中的信息
    private void relaxNeighbor(SearchNode current, int nx, int ny) {
        // With unit steps and four-way moves, the Manhattan heuristic never exceeds the true
        // remaining cost.
        int newGCost = current.gCost + 1; // 每步代价为1
        boolean foundInClosed = false;

        // 查找是否已在 closedList 中
        for (int i = 0; i < closedList.size(); i++) {
            if (((SearchNode) closedList.elementAt(i)).x == nx &&
                    ((SearchNode) closedList.elementAt(i)).y == ny) {
                foundInClosed = true;
                break;
            }
        }
        if (foundInClosed) return; // 已经处理过的节点不再处理

        // 在 openList 中查找同坐标的节点
        SearchNode existingNode = null;
        for (int i = 0; i < openList.size(); i++) {
            if (((SearchNode) openList.elementAt(i)).x == nx &&
                    ((SearchNode) openList.elementAt(i)).y == ny) {
                existingNode = (SearchNode) openList.elementAt(i);
                break;
            }
        }

        // Example: an open node at g 5 reached now at g 4 takes current as parent and lowers its
        // total by 1.
        if (existingNode != null) {
            // 如果已存在且新的 gCost 小于原有 gCost，则更新父节点和代价
            if (newGCost < existingNode.gCost) {
                existingNode.parent = current;
                existingNode.gCost = newGCost;
                existingNode.totalCost = existingNode.gCost + existingNode.hCost;
            }
        } else {
            // 不存在则创建新节点并加入 openList
            SearchNode neighbor = new SearchNode();
            neighbor.parent = current;
            neighbor.gCost = newGCost;
            neighbor.hCost = heuristic(nx, ny);  // 估算到终点的距离
            neighbor.totalCost = neighbor.gCost + neighbor.hCost;
            neighbor.x = nx;
            neighbor.y = ny;
            openList.addElement(neighbor);
        }
    }

    // 启发式函数：曼哈顿距离，估算当前点到终点的最小步数
    private int heuristic(int x, int y) {
        // Example: goal (5, 2) from (1, 4) gives 4 + 2 = 6.
        return Math.abs(goalX - x) + Math.abs(goalY - y);
    }

    // 判断指定格子是否可通行
    private boolean isWalkable(int x, int y) {
        // Tiles outside the map count as blocked, which keeps edge neighbours from indexing past
        // the grid.
        if (x < 0 || x >= mapWidth) return false;
        if (y < 0 || y >= mapHeight) return false;
        return grid[x][y] == 0; // 0表示可通行
    }
}
