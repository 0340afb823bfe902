/*
 * Decides whether two polylines lie within epsilon of each other using a free-space grid test.
 * computeFreeSpace records, for each cell pairing a segment of P with a segment of Q, which
 * parameter range in [0,1] on the cell's left and bottom edges is within epsilon.
 * computeReachableFreeSpace then sweeps the cells in increasing i and j and propagates which parts
 * of those edges can be reached monotonically from the start. isWithinFrechetEps runs both steps
 * and checks whether the final corner is reached, so each curve needs at least two points.
 */
package com.intel.aware.source.location.algo;

/*
* The (weak) Frechet Decision Algorithm implementation
*/
public class Algo_FrechetDecision {

  private final Point[] P;
  private final Point[] Q;
  private final double epsilon;
  /**
   * Indexed [i][j] by point index of P and Q; the extra last row and column hold only the closing
   * top or right boundary edge of the grid.
   */
  private Block[][] freeSpace;

  // [0,1] for the parameter of point movement in line segments, indicate which piece of segment is reachable
  private class Block {
    // free (partial) bottom segment, 2 parameters indicate one piece of segment
    public double[] Bf;
    // free (partial) left segment, 2 parameters indicate one piece of segment
    public double[] Lf;
    // reachable (partial) left segment
    public double[] Lr;
    // reachable (partial) bottom segment
    public double[] Br;
  }

  public Algo_FrechetDecision(Point[] curve1, Point[] curve2, double eps) {
    if (curve1 == null || curve2 == null) {
      throw new IllegalArgumentException();
    }
    P = curve1;
    Q = curve2;
    epsilon = eps;
  }

  // note free space still using Point array notation rather than segment notation
  private void computeFreeSpace() {
    // Cell (i,j) stores its left edge (Q's segment j against point P[i]) and its bottom edge (P's
    // segment i against point Q[j]).
    freeSpace = new Block[P.length][Q.length];
    for (int i = 0; i < P.length - 1; i++) {
      for (int j = 0; j < Q.length - 1; j++) {
        freeSpace[i][j] = computeBlockFreeSpace(P[i], P[i + 1], Q[j], Q[j + 1]);
      }
    }
    // Top-row cells carry only a bottom edge against the last Q point, and right-column cells only
    // a left edge against the last P point.
    for (int i = 0; i < P.length - 1; i++) {
      Block blk = new Block();
      blk.Bf = computeIntersectionWithEllipse(P[i], P[i + 1], Q[Q.length - 1]);
      freeSpace[i][Q.length - 1] = blk;
    }
    for (int j = 0; j < Q.length - 1; j++) {
      Block blk = new Block();
      blk.Lf = computeIntersectionWithEllipse(Q[j], Q[j + 1], P[P.length - 1]);
      freeSpace[P.length - 1][j] = blk;
    }
  }

  private Block computeBlockFreeSpace(Point p1, Point p2, Point q1, Point q2) {
    Block blk = new Block();
    blk.Lf = computeIntersectionWithEllipse(q1, q2, p1);
    blk.Bf = computeIntersectionWithEllipse(p1, p2, q1);
    return blk;
  }

  /**
   * Solves |p1 + t(p2 - p1) - p|² = epsilon² for t, giving the part of segment p1p2 inside the
   * circle of radius epsilon around p, clipped to [0,1]; null means no part is within epsilon.
   * Example: p1=(0,0), p2=(2,0), p=(1,0) and epsilon=0.5 give a=4, b=-4, c=0.75, D1=4 and [0.25,
   * 0.75].
   */
  private double[] computeIntersectionWithEllipse(Point p1, Point p2, Point p) {
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    double b = 2 * (dx * (p1.x - p.x) + dy * (p1.y - p.y));
    double a = dx * dx + dy * dy;
    double c = Math.pow((p1.x - p.x), 2) + Math.pow((p1.y - p.y), 2) - Math.pow(epsilon, 2);
    double D1 = b * b - 4 * a * c;
    double[] interval;
    if (D1 < 0) {
      interval = null;
    } else if (a == 0) {
      // A zero-length segment is a single point: wholly inside the circle or wholly outside.
      interval = c <= 0 ? new double[] {0, 1} : null;
    } else {
      double z1 = (-b - Math.sqrt(D1)) / (2 * a);
      double z2 = (-b + Math.sqrt(D1)) / (2 * a);
      if (z1 > 1 || z2 < 0) {
        interval = null;
      } else {
        if (z1 < 0) {
          z1 = 0;
        }
        if (z2 > 1) {
          z2 = 1;
        }
        interval = new double[] {z1, z2};
      }
    }
    return interval;
  }

  /**
   * The outer loop runs over i and the inner loop over j, so a cell's Lr (written by its left
   * neighbour) and Br (written by its lower neighbour) are set before the cell is read. Each edge
   * has exactly one writer.
   */
  private void computeReachableFreeSpace() {
    for (int i = 0; i < P.length - 1; i++) {
      for (int j = 0; j < Q.length - 1; j++) {
        Block blkC = freeSpace[i][j];
        Block blkU = freeSpace[i][j + 1]; // Up
        Block blkR = freeSpace[i + 1][j]; // Right
        // The start is reachable only when both free intervals begin at parameter 0, i.e. the
        // first points of both curves are within epsilon.
        if (i == 0 && j == 0) {
          if (blkC.Lf != null && blkC.Lf[0] == 0. && blkC.Bf != null && blkC.Bf[0] == 0) {
            blkR.Lr = blkR.Lf;
            blkU.Br = blkU.Bf;
          } else {
            blkR.Lr = null;
            blkU.Br = null;
          }
        } else if (blkC.Lr == null && blkC.Br == null) {
          blkR.Lr = null;
          blkU.Br = null;
        } else if (blkC.Lr != null && blkC.Br == null) {
          blkU.Br = blkU.Bf;
          if (blkR.Lf == null || blkC.Lr[0] > blkR.Lf[1]) {
            blkR.Lr = null;
          } else {
            blkR.Lr = new double[2];
            blkR.Lr[0] = Math.max(blkC.Lr[0], blkR.Lf[0]);
            blkR.Lr[1] = blkR.Lf[1];
          }
        } else if (blkC.Lr == null && blkC.Br != null) {
          blkR.Lr = blkR.Lf;
          if (blkU.Bf == null || blkC.Br[0] > blkU.Bf[1]) {
            blkU.Br = null;
          } else {
            blkU.Br = new double[2];
            blkU.Br[0] = Math.max(blkC.Br[0], blkU.Bf[0]);
            blkU.Br[1] = blkU.Bf[1];
          }
        } else {
          // With both entries reachable, both exits take their full free intervals.
          blkR.Lr = blkR.Lf;
          blkU.Br = blkU.Bf;
        }
      }
    }
  }

  // return true if two curves are similar within epsilon.
  public boolean isWithinFrechetEps() {
    computeFreeSpace();
    computeReachableFreeSpace();
    // The targets are the last cell's right and top edges. A value of exactly 1 arises only from
    // clipping, which means the final points of both curves are within epsilon.
    Block TR_R = freeSpace[P.length - 1][Q.length - 2]; // Target Block right
    Block TR_U = freeSpace[P.length - 2][Q.length - 1]; // Traget Block up

    return ((TR_R.Lr != null && TR_R.Lr[1] == 1) || (TR_U.Br != null && TR_U.Br[1] == 1));
  }
}
