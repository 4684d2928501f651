/*
 * Reshapes the feet of a rendered model so they follow the feet of a reference model while a skate
 * shoe from SkateShoes535 is worn. bind() matches the worn shoe's vertices labelled 45 and 46 to
 * reference vertices at identical coordinates. For each foot it precomputes a least-squares affine
 * fit about that foot's centroid. conform() applies the fit to the animated model: it fits a map
 * from rest positions to current positions and moves every foot vertex onto the fitted position.
 * It then shifts the foot so its largest Y does not pass the animated sole. Bindings are cached
 * per reference model in a weak, synchronized map.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

public final class SkateShoes539 {
   private SkateShoes539() {
   }

   /**
    * Weak keys let a binding go once its reference model is unreferenced. Each model holds one
    * binding, which is replaced when a call asks for a different item or sex.
    */
   private static final Map<Model, SkateShoes539.Binding> CACHE = Collections.synchronizedMap(new WeakHashMap());

   /**
    * Offsets each coordinate by 32768 and packs the results into one long, giving a distinct key
    * for coordinates in -32768..32767. Example: (0, 0, 0) packs 32768 into each field.
    */
   private static long key(int x, int y, int z) {
      return ((long)(x + 32768) << 32) | ((long)(y + 32768) << 16) | (z + 32768);
   }

   /**
    * Maps each foot's vertices (skins 45 and 46 of the worn shoe) onto the reference model
    * and precomputes the least-squares affine projection for those vertices.
    */
   private static SkateShoes539.Binding bind(Model reference, int item, int sex) {
      // A cached binding is reused only if item and sex both match; otherwise it is rebuilt and
      // overwrites the entry.
      SkateShoes539.Binding cached = CACHE.get(reference);
      if (cached != null && cached.item == item && cached.sex == sex) {
         return cached;
      }
      Model source = ItemDefinition.lookup(item).getEquippedModel(sex);
      // Null when the worn model has no per-vertex labels, since the feet cannot be picked out.
      if (source != null && source.vertexVSkin != null) {
         // A later reference vertex at an already seen position overwrites the earlier one, so
         // coincident points map to the highest index.
         Map<Long, Integer> byPosition = new HashMap<>();
         for (int v = 0; v < reference.numVertices; ++v) {
            byPosition.put(key(reference.vertexX[v], reference.vertexY[v], reference.vertexZ[v]), v);
         }
         SkateShoes539.Binding binding = new SkateShoes539.Binding();
         binding.item = item;
         binding.sex = sex;
         binding.feet = new SkateShoes539.Foot[2];
         for (int foot = 0; foot < 2; ++foot) {
            // The set drops repeated reference indices but keeps first-seen order, so vertices,
            // local and project all line up at index i.
            LinkedHashSet<Integer> indices = new LinkedHashSet<>();
            for (int v = 0; v < source.numVertices; ++v) {
               if (source.vertexVSkin[v] == 45 + foot) {
                  Integer index = byPosition.get(key(source.vertexX[v], source.vertexY[v], source.vertexZ[v]));
                  if (index != null) {
                     indices.add(index);
                  }
               }
            }
            // Four unknowns per axis (three slopes and a constant) need at least four points. One
            // short foot abandons the whole binding, nothing is cached, and the next call retries.
            if (indices.size() < 4) {
               return null;
            }
            SkateShoes539.Foot selected = new SkateShoes539.Foot();
            int count = indices.size();
            selected.vertices = new int[count];
            selected.local = new double[count][4];
            selected.project = new double[4][count];
            int out = 0;
            // Centring on the centroid keeps the sums in the normal matrix small before it is
            // inverted.
            double[] centroid = new double[3];
            for (int idx : indices) {
               selected.vertices[out++] = idx;
               centroid[0] += reference.vertexX[idx];
               centroid[1] += reference.vertexY[idx];
               centroid[2] += reference.vertexZ[idx];
            }
            for (int k = 0; k < 3; ++k) {
               centroid[k] /= count;
            }
            // Normal matrix augmented with the identity, inverted by Gauss-Jordan elimination.
            double[][] normal = new double[4][8];
            // The right half starts as the identity; after elimination it holds the inverse of the
            // left 4x4.
            for (int k = 0; k < 4; ++k) {
               normal[k][4 + k] = 1.0;
            }
            // Accumulates A^T A, where row i of A is (dx, dy, dz, 1) for vertex i relative to the
            // centroid.
            for (int i = 0; i < count; ++i) {
               int idx = selected.vertices[i];
               double[] basis = selected.local[i];
               basis[0] = reference.vertexX[idx] - centroid[0];
               basis[1] = reference.vertexY[idx] - centroid[1];
               basis[2] = reference.vertexZ[idx] - centroid[2];
               basis[3] = 1.0;
               for (int a = 0; a < 4; ++a) {
                  for (int b = 0; b < 4; ++b) {
                     normal[a][b] += basis[a] * basis[b];
                  }
               }
            }
            // Partial pivoting moves the row with the largest magnitude in this column onto the
            // diagonal before dividing by it.
            for (int cell = 0; cell < 4; ++cell) {
               int pivot = cell;
               for (int row = cell + 1; row < 4; ++row) {
                  if (Math.abs(normal[row][cell]) > Math.abs(normal[pivot][cell])) {
                     pivot = row;
                  }
               }
               double[] swap = normal[cell];
               normal[cell] = normal[pivot];
               normal[pivot] = swap;
               double value = normal[cell][cell];
               // A near-zero pivot means the points cannot fix a unique fit, for example when they
               // are all coplanar, so no binding is made.
               if (Math.abs(value) < 1.0E-8) {
                  return null;
               }
               // Columns left of cell are already zero in this row, so the division and
               // subtraction start at cell.
               for (int k = cell; k < 8; ++k) {
                  normal[cell][k] /= value;
               }
               for (int row = 0; row < 4; ++row) {
                  if (row != cell) {
                     double scale = normal[row][cell];
                     for (int k = cell; k < 8; ++k) {
                        normal[row][k] -= scale * normal[cell][k];
                     }
                  }
               }
            }
            // project = (A^T A)^-1 A^T, a 4 x count matrix; multiplying it by per-vertex values
            // gives the least-squares coefficients of those values as an affine function of rest
            // position.
            for (int coefficient = 0; coefficient < 4; ++coefficient) {
               for (int vertex = 0; vertex < count; ++vertex) {
                  for (int axis = 0; axis < 4; ++axis) {
                     selected.project[coefficient][vertex] += normal[coefficient][4 + axis] * selected.local[vertex][axis];
                  }
               }
            }
            binding.feet[foot] = selected;
         }
         // Reached only when both feet produced a fit.
         CACHE.put(reference, binding);
         return binding;
      } else {
         return null;
      }
   }

   /**
    * Rewrites the foot vertices of model in place and returns how many were written. Returns 0
    * when the item is not a skate shoe, sex is not 0 or 1, model is the reference itself, or no
    * binding can be built.
    */
   public static int conform(Model model, Model reference, int item, int sex) {
      if (item >= SkateShoes535.FIRST && item <= SkateShoes535.LAST && sex >= 0 && sex <= 1 && model != reference) {
         SkateShoes539.Binding binding = bind(reference, item, sex);
         if (binding == null) {
            return 0;
         } else {
            int changed = 0;

            for(SkateShoes539.Foot foot : binding.feet) {
               // working[k][axis] becomes coefficient k of the fitted map for that output axis,
               // the project weights applied to current positions.
               double[][] working = new double[4][3];
               int sourceBottom = Integer.MIN_VALUE;

               for(int i = 0; i < foot.vertices.length; ++i) {
                  int idx = foot.vertices[i];
                  // A model with fewer vertices than the binding expects stops early with the
                  // count so far, possibly after the first foot was already rewritten.
                  if (idx >= model.numVertices) {
                     return changed;
                  }

                  // The largest current Y among the foot vertices is the animated sole, later
                  // compared against the fitted result.
                  sourceBottom = Math.max(sourceBottom, model.vertexY[idx]);

                  for(int k = 0; k < 4; ++k) {
                     double weight = foot.project[k][i];
                     working[k][0] += weight * model.vertexX[idx];
                     working[k][1] += weight * model.vertexY[idx];
                     working[k][2] += weight * model.vertexZ[idx];
                  }
               }

               int outputBottom = Integer.MIN_VALUE;

               for(int iv = 0; iv < foot.vertices.length; ++iv) {
                  int idx = foot.vertices[iv];
                  double[] basis = foot.local[iv];
                  double x = 0.0;
                  double y = 0.0;
                  double z = 0.0;

                  // Evaluates the fitted map at each vertex's centred rest position. Example: if
                  // every foot vertex is currently its rest position shifted by (5, 0, 0), the fit
                  // recovers that shift exactly and every vertex lands 5 units along X from rest.
                  for(int k = 0; k < 4; ++k) {
                     x += basis[k] * working[k][0];
                     y += basis[k] * working[k][1];
                     z += basis[k] * working[k][2];
                  }

                  model.vertexX[idx] = (int)Math.round(x);
                  model.vertexY[idx] = (int)Math.round(y);
                  model.vertexZ[idx] = (int)Math.round(z);
                  outputBottom = Math.max(outputBottom, model.vertexY[idx]);
                  ++changed;
               }

               // Keep the fitted foot from sinking below its animated sole.
               int lift = Math.max(0, outputBottom - sourceBottom);
               // Example: source bottom 100 and fitted bottom 104 give a lift of 4, subtracted
               // from every foot vertex; a fitted bottom at or above 100 gives 0 and nothing
               // moves.
               if (lift != 0) {
                  for(int idx : foot.vertices) {
                     model.vertexY[idx] -= lift;
                  }
               }
            }

            return changed;
         }
      } else {
         return 0;
      }
   }

   /**
    * One cached fit per reference model, valid only for the item and sex it was built for; feet
    * holds exactly two entries.
    */
   private static final class Binding {
      int item;
      int sex;
      SkateShoes539.Foot[] feet;
   }

   /**
    * vertices holds reference indices, local holds each vertex's centred rest position with a
    * trailing 1, and project is the 4 x count fitting matrix.
    */
   private static final class Foot {
      int[] vertices;
      double[][] local;
      double[][] project;
   }
}
