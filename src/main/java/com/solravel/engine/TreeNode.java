/*
 * A tree of positioned nodes, searched by depth and by position. Most queries take the first node
 * at each depth in child order through findAtDepth and loop over the depths below refCount.
 * intersectRay treats each parent-child pair found that way as a segment and keeps the hit nearest
 * a point, findNearest picks the closest of those nodes, and pickRandomLeaf draws unvisited ones
 * using visited and visitCount as shared state. getRoot, getDepth and isAncestorOf walk the parent
 * and first-child links.
 */
package com.solravel.engine;

import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.render.EmptyMarker;

public class TreeNode extends SceneNode {
    public EmptyMarker renderable;
    public int depth;
    public boolean visible;
    public int orientToPath;
    public float mass;
    public Vector32 position;
    public float radius;
    public SortableList transform;
    public float weight;
    public String label;
    /**
     * Set by Vehicle.setPathHeights. A point with a non-zero heightFactor is aimed at raisedHeight
     * or loweredHeight instead of its own y.
     */
    public float heightFactor;
    public float raisedHeight;
    public float loweredHeight;
    public boolean raised;
    /**
     * Reused by findNearest for each offset, so its contents change on every call.
     */
    Vector32 scratch;
    /**
     * Marked by pickRandomLeaf so each node is drawn once; visitCount counts the draws and shrinks
     * the draw range.
     */
    boolean visited;
    int visitCount;

    public TreeNode() {
        visitCount = 0;
        position = new Vector32();
        orientToPath = 0;
        radius = 0.0f;
        weight = 0.0f;
        visible = true;
        mass = 0.0f;
        transform = new SortableList();
        scratch = new Vector32();
        visited = false;
        renderable = null;
    }

    public TreeNode getRoot() {
        TreeNode treeNode = this;
        // Every ancestor must be a TreeNode, since each parent is cast.
        while (treeNode.parent != null) {
            treeNode = (TreeNode) treeNode.parent;
        }
        return treeNode;
    }

    /**
     * targetDepth is the depth wanted and currentDepth is this node's depth. Returns this when the
     * two are equal and null when currentDepth already exceeds targetDepth. Otherwise children are
     * tried in order, recursing into each, and null means no branch reaches targetDepth.
     */
    public TreeNode findAtDepth(int targetDepth, int currentDepth) {
        TreeNode treeNode = this;
        if (currentDepth <= targetDepth) {
            if (currentDepth == targetDepth) {
                return treeNode;
            }
            currentDepth++;
            // A child at the next depth is returned as soon as it is reached, so the result is the
            // first node at that depth in pre-order. Callers pass currentDepth 1 or 0, counting
            // the root as depth 1 or 0.
            for (int index = 0; index < childList.size(); index++) {
                treeNode = (TreeNode) childList.elementAt(index);
                if (currentDepth == targetDepth) {
                    return treeNode;
                }
                TreeNode found = treeNode.findAtDepth(targetDepth, currentDepth);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TreeNode findContaining(Vector32 vector32) {
        TreeNode treeNode = this;
        // Pre-order search returning the first node whose position equals vector32, or null.
        if (position.equals(vector32)) {
            return treeNode;
        }
        int size = childList.size();
        for (int i = 0; i < size; i++) {
            treeNode = (TreeNode) childList.elementAt(i);
            if (treeNode.position.equals(vector32)) {
                return treeNode;
            }
            TreeNode findContaining = treeNode.findContaining(vector32);
            if (findContaining != null) {
                return findContaining;
            }
        }
        return null;
    }

    /**
     * Each parent-child pair between consecutive depths is treated as a segment. A hit counts only
     * when hitDistance lies in [0, 1]. The hit closest to point is written to result.
     * Returns false when no hit replaced the sentinel distance.
     */
    public boolean intersectRay(Vector32 result, Ray ray, Vector32 point) {
        boolean hit = true;
        float nearest = 300000000.0f;
        for (int i = 1; i < refCount; i++) {
            // Depths here count the root as 1. A pair is used only when the next node is the child
            // of this one, so where the first nodes of two depths lie on different branches the
            // pair is skipped.
            TreeNode node = findAtDepth(i, 1);
            TreeNode next = findAtDepth(i + 1, 1);
            if (next.parent == node) {
                ray.origin.set(node.position);
                ray.direction.set(next.position);
                ray.intersectPlane(point);
                float distanceSquared = Vector32.distanceSquared(point, ray.hitPoint);
                if (distanceSquared < nearest && ray.hitDistance >= 0.0f) {
                    if (ray.hitDistance <= 1.0f) {
                        result.set(ray.hitPoint);
                        nearest = distanceSquared;
                    }
                }
            }
        }
        if (nearest == 300000000.0f) {
            hit = false;
        }
        return hit;
    }

    public boolean isInside(TreeNode treeNode, Vector32 vector32) {
        // Finds the node at vector32 and returns linkChild's result for treeNode under it; false
        // when no node sits there.
        TreeNode findContaining = findContaining(vector32);
        if (findContaining != null) {
            return findContaining.linkChild(treeNode);
        }
        return false;
    }

    public boolean isAncestorOf(TreeNode treeNode, TreeNode target) {
        // Counts first-child steps down from treeNode to target and parent steps up to it, with
        // 100000000 meaning not found. True only when target lies below and nearer than any match
        // above: target two first-children down and not above gives 2 < 100000000. The downward
        // walk stops at target or when elementAt(0) gives null.
        int level1 = 0;
        TreeNode child1 = (TreeNode) treeNode.childList.elementAt(0);

        boolean foundInChild = false;
        while (child1 != null) {
            level1++;
            if (child1 == target) {
                foundInChild = true;
                break;
            }
            child1 = (TreeNode) child1.childList.elementAt(0);
        }
        if (!foundInChild) level1 = 100000000;

        int level2 = 0;
        TreeNode child2 = (TreeNode) treeNode.parent;
        boolean foundInParent = false;
        while (child2 != null) {
            level2++;
            if (child2 == target) {
                foundInParent = true;
                break;
            }
            child2 = (TreeNode) child2.parent;
        }
        int n = foundInParent ? level2 : 100000000;
        return level1 < n;
    }

    public Vector32 pickRandomLeaf() {
        double rnd = Math.random();
        if (rnd == 0) {
            rnd = 9.999999747378752E-5d;
        }
        // The draw spans the nodes not yet taken: refCount 5, visitCount 2 and rnd 0.6 give
        // floor(0.6 * 3) = 1, the second unvisited node counting depths from this node.
        int i = (refCount - visitCount);
        int floor = (int) (Math.floor(rnd * (float) i));
        visitCount++;
        TreeNode treeNode2 = this;
        int i2 = 0;
        for (int i3 = 0; i3 < refCount; i3++) {
            treeNode2 = findAtDepth(i3, 0);
            if (!treeNode2.visited) {
                if (i2 == floor) {
                    treeNode2.visited = true;
                    return treeNode2.position;
                }
                i2++;
            }
        }
        // With no match, as when every node is visited, the node last tried, at depth refCount -
        // 1, is marked and returned; with refCount 0 this node's own position comes back.
        treeNode2.visited = true;
        return treeNode2.position;
    }

    public TreeNode findNearest(Vector32 vector32) {
        float f = 300000000.0f;
        TreeNode treeNode = null;
        // Depths start at 1 with the root counted as 0, so the root is never returned, and null
        // comes back when refCount is 1 or less. Ties keep the shallower node.
        for (int i = 1; i < refCount; i++) {
            TreeNode findAtDepth = findAtDepth(i, 0);
            findAtDepth.position.subtractInto(scratch, vector32);
            float lengthSquared = scratch.lengthSquared();
            if (lengthSquared < f) {
                treeNode = findAtDepth;
                f = lengthSquared;
            }
        }
        return treeNode;
    }

    public int getDepth() {
        TreeNode treeNode = this;
        // The root counts as depth 1.
        int i = 1;
        while (treeNode.parent != null) {
            treeNode = (TreeNode) treeNode.parent;
            i++;
        }
        return i;
    }
}
