/*
 * Stand-in for Fiji's Graph Cut plug-in (graphcut.Graph_Cut), which no package registry serves.
 * It holds only what ZalteTra calls: processSingleChannelImage, a binary segmentation by an
 * s-t minimum cut (Boykov-Kolmogorov max-flow) on the 4-connected pixel grid.
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import net.imglib2.type.numeric.RealType;

public class Graph_Cut<T extends RealType<T>> {
    private static final int FREE = 0, SOURCE = 1, SINK = 2;
    private static final int TERMINAL = 4, ORPHAN = 5, NONE = 6;

    private int w, h;
    private float[] cap;    // residual capacity of the edge from node v in direction d: cap[4 * v + d]
    private float[] tr;     // > 0: residual capacity from the source, < 0: to the sink
    private int[] tree, parent, dist, ts;
    private int time = 0;
    private int[] active, orphans;
    private int aHead, aTail, oHead, oTail;
    private boolean[] isActive;

    /**
     * Segments a foreground probability image.
     *
     * @param imp single channel image, foreground probability times 255
     * @param edge edge image; not used by this stand-in (null in ZalteTra)
     * @param dataWeight weight of the data term
     * @param edgeWeight weight of the edge image; not used by this stand-in
     * @param pottsWeight cost of a pair of 4-neighbours with different labels
     * @return 8-bit image: 255 foreground, 0 background
     */
    public ImagePlus processSingleChannelImage(ImagePlus imp, ImagePlus edge, float dataWeight,
                                               float edgeWeight, float pottsWeight) {
        ImageProcessor ip = imp.getProcessor();
        w = ip.getWidth();
        h = ip.getHeight();
        int n = w * h;
        cap = new float[4 * n];
        tr = new float[n];
        tree = new int[n];
        parent = new int[n];
        dist = new int[n];
        ts = new int[n];
        active = new int[n + 1];
        orphans = new int[n + 1];
        isActive = new boolean[n];
        aHead = aTail = 0;
        for (int v = 0; v < n; v++) {
            float p = Math.min(Math.max(ip.getf(v) / 255f, 0f), 1f);
            // foreground costs dataWeight * (1 - p), background dataWeight * p
            tr[v] = dataWeight * (2 * p - 1);
            for (int d = 0; d < 4; d++) {
                cap[4 * v + d] = neighbour(v, d) >= 0 ? pottsWeight : 0f;
            }
            parent[v] = NONE;
            if (tr[v] != 0) {
                tree[v] = tr[v] > 0 ? SOURCE : SINK;
                parent[v] = TERMINAL;
                activate(v);
            }
        }
        maxflow();
        byte[] seg = new byte[n];
        for (int v = 0; v < n; v++) {
            seg[v] = (byte) (tree[v] == SOURCE ? 255 : 0);
        }
        return new ImagePlus(imp.getTitle(), new ByteProcessor(w, h, seg));
    }

    /** @return neighbour of v in direction d (0: +x, 1: -x, 2: +y, 3: -y), -1 outside the image */
    private int neighbour(int v, int d) {
        int x = v % w;
        switch (d) {
            case 0: return x + 1 < w ? v + 1 : -1;
            case 1: return x > 0 ? v - 1 : -1;
            case 2: return v + w < w * h ? v + w : -1;
            default: return v - w >= 0 ? v - w : -1;
        }
    }

    /** residual capacity from v towards its tree's terminal side through direction d, seen from the tree of v */
    private float treeCap(int v, int d, int t) {
        return t == SOURCE ? cap[4 * v + d] : cap[4 * neighbour(v, d) + (d ^ 1)];
    }

    private void activate(int v) {
        if (!isActive[v]) {
            isActive[v] = true;
            active[aTail] = v;
            aTail = (aTail + 1) % active.length;
        }
    }

    private void maxflow() {
        while (true) {
            // growth: find an edge from the source tree to the sink tree
            int p = -1, dp = -1;
            while (aHead != aTail && dp < 0) {
                int v = active[aHead];
                if (tree[v] != FREE) {
                    for (int d = 0; d < 4 && dp < 0; d++) {
                        int q = neighbour(v, d);
                        if (q < 0 || treeCap(v, d, tree[v]) <= 0) continue;
                        if (tree[q] == FREE) {
                            tree[q] = tree[v];
                            parent[q] = d ^ 1;
                            ts[q] = ts[v];
                            dist[q] = dist[v] + 1;
                            activate(q);
                        } else if (tree[q] != tree[v]) {
                            p = v;
                            dp = d;
                        } else if (ts[q] <= ts[v] && dist[q] > dist[v]) { // keep the trees shallow
                            parent[q] = d ^ 1;
                            ts[q] = ts[v];
                            dist[q] = dist[v] + 1;
                        }
                    }
                }
                if (dp < 0) {
                    isActive[v] = false;
                    aHead = (aHead + 1) % active.length;
                }
            }
            if (dp < 0) return;
            int a = tree[p] == SOURCE ? p : neighbour(p, dp);
            int da = tree[p] == SOURCE ? dp : dp ^ 1;
            augment(a, da);
            adopt();
        }
    }

    /** pushes the bottleneck flow along source -> a -> neighbour(a, da) -> sink */
    private void augment(int a, int da) {
        int b = neighbour(a, da);
        float f = cap[4 * a + da];
        int v = a;
        while (parent[v] != TERMINAL) {
            int u = neighbour(v, parent[v]);
            f = Math.min(f, cap[4 * u + (parent[v] ^ 1)]);
            v = u;
        }
        f = Math.min(f, tr[v]);
        for (v = b; parent[v] != TERMINAL; v = neighbour(v, parent[v])) {
            f = Math.min(f, cap[4 * v + parent[v]]);
        }
        f = Math.min(f, -tr[v]);

        cap[4 * a + da] -= f;
        cap[4 * b + (da ^ 1)] += f;
        for (v = a; parent[v] != TERMINAL; ) {
            int d = parent[v], u = neighbour(v, d);
            cap[4 * u + (d ^ 1)] -= f;
            cap[4 * v + d] += f;
            if (cap[4 * u + (d ^ 1)] <= 0) makeOrphan(v);
            v = u;
        }
        tr[v] -= f;
        if (tr[v] <= 0) makeOrphan(v);
        for (v = b; parent[v] != TERMINAL; ) {
            int d = parent[v], u = neighbour(v, d);
            cap[4 * v + d] -= f;
            cap[4 * u + (d ^ 1)] += f;
            if (cap[4 * v + d] <= 0) makeOrphan(v);
            v = u;
        }
        tr[v] += f;
        if (tr[v] >= 0) makeOrphan(v);
    }

    private void makeOrphan(int v) {
        parent[v] = ORPHAN;
        orphans[oTail] = v;
        oTail = (oTail + 1) % orphans.length;
    }

    /** finds new parents for the orphans, or frees them */
    private void adopt() {
        time++;
        while (oHead != oTail) {
            int v = orphans[oHead];
            oHead = (oHead + 1) % orphans.length;
            int t = tree[v];
            int best = -1, bestDist = Integer.MAX_VALUE;
            for (int d = 0; d < 4; d++) {
                int u = neighbour(v, d);
                if (u < 0 || tree[u] != t || treeCap(u, d ^ 1, t) <= 0) continue;
                int k = originDist(u);
                if (k < bestDist) {
                    best = d;
                    bestDist = k;
                }
            }
            if (best >= 0) {
                parent[v] = best;
                ts[v] = time;
                dist[v] = bestDist + 1;
                continue;
            }
            for (int d = 0; d < 4; d++) {
                int u = neighbour(v, d);
                if (u < 0 || tree[u] != t) continue;
                if (treeCap(u, d ^ 1, t) > 0) activate(u);
                if (parent[u] < 4 && neighbour(u, parent[u]) == v) makeOrphan(u);
            }
            tree[v] = FREE;
            parent[v] = NONE;
        }
    }

    /** @return distance of u to its terminal, Integer.MAX_VALUE if u does not come from a terminal */
    private int originDist(int u) {
        int k = 0, v = u;
        while (ts[v] != time) {
            if (parent[v] == TERMINAL) {
                ts[v] = time;
                dist[v] = 1;
                break;
            }
            if (parent[v] >= 4) return Integer.MAX_VALUE;
            v = neighbour(v, parent[v]);
            k++;
        }
        k += dist[v];
        for (v = u; ts[v] != time; v = neighbour(v, parent[v])) {
            ts[v] = time;
            dist[v] = k--;
        }
        return dist[u];
    }
}
