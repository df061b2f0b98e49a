package mira {

import java.io.{ObjectInputStream, ObjectOutputStream}

/** A sparse vector: `data` holds its (index, value) pairs by index. */
class FV(pairs: Iterable[(Int, Double)]) extends Serializable {
  val data: Array[(Int, Double)] = pairs.toArray.sortBy(_._1)
  def dot(w: Array[Double]): Double = data.foldLeft(0.0) { case (s, (i, v)) => s + w(i) * v }
  def norm2: Double = data.foldLeft(0.0) { case (s, (_, v)) => s + v * v }
  def writeObj(out: ObjectOutputStream): Unit = out.writeObject(this)
}
object FV { def obj(in: ObjectInputStream): FV = in.readObject.asInstanceOf[FV] }

/** Passive-aggressive update: the step is min(C, loss / ‖x‖²), ‖x‖² being that of the whole update. */
class MIRA(val c: Double) {
  def step(loss: Double, sqnorm: Double): Double = if (sqnorm == 0) 0.0 else math.min(c, loss / sqnorm)
}

/**
 * A weight vector per label; a regression model has one vector, and `labels` are the training labels, the
 * nearest of which names its prediction.
 */
class LinearModel(val labels: Array[Symbol], val weights: Array[Array[Double]], val regress: Boolean) extends Serializable {
  def predict(fv: FV): Double = fv.dot(weights(0))
  def nearest(p: Double): Symbol = labels.minBy(l => math.abs(l.name.toDouble - p))
  def csortScores(fv: FV): Seq[(Double, Symbol)] =
    if (regress) { val p = predict(fv); Seq(p -> nearest(p)) }
    else labels.indices.map(k => fv.dot(weights(k)) -> labels(k)).sortBy(-_._1)
  def save(out: ObjectOutputStream): Unit = out.writeObject(this)
}

package classifier {

import scala.collection.mutable.{Map => MMap}

trait Logger { def apply(level: String, fmt: String, args: Any*): Unit }
/** Fits something to all the data: `data =+>: estimator`. */
trait Estimator[-A, +R] { def =+>:(data: Iterable[A]): R }
trait Classifier[T] {
  def classify(input: T): Seq[(Double, Symbol)]
  def regress(input: T): Double
}
trait ClassifierFactory[T] { def getClassifier(fn: String): Classifier[T] }

val unkToken = Symbol("<unk>")

def countTokens2[T](tokens: Seq[T]): Map[T, Int] = tokens.groupMapReduce(identity)(_ => 1)(_ + _)

/** Unknown symbols count at unkToken's index when unk, else they are dropped. */
def counts2fv(dict: MMap[Symbol, Int], unk: Boolean): Map[Symbol, Int] => FV = counts => {
  val v = MMap[Int, Double]()
  for ((s, n) <- counts; i <- dict.get(s).orElse(if (unk) dict.get(unkToken) else None)) v(i) = v.getOrElse(i, 0.0) + n
  new FV(v)
}

/** Each count / the vector's total / its background probability, then f of that, at most cutoff; an index
 * with no background mass is dropped. */
private def bkgNorm(bkg: FV, cutoff: Float, f: Double => Double): FV => FV = fv => {
  val total = fv.data.map(_._2).sum
  new FV(fv.data.collect { case (i, v) if bkg.data(i)._2 > 0 => i -> math.min(cutoff, f(v / total / bkg.data(i)._2)) })
}
def norm(bkg: FV, cutoff: Float): FV => FV = bkgNorm(bkg, cutoff, identity)
def lognorm(bkg: FV, cutoff: Float): FV => FV = bkgNorm(bkg, cutoff, math.log1p)

/** (v - mean) / std per index; a zero std leaves the value centred only. */
def znorm(mean: FV, std: FV): FV => FV = {
  val (m, s) = (mean.data.toMap, std.data.toMap)
  fv => new FV(fv.data.map { case (i, v) =>
    val (d, sd) = (v - m.getOrElse(i, 0.0), s.getOrElse(i, 0.0))
    i -> (if (sd == 0) d else d / sd)
  })
}

def mergeVectors[T](n: Int): ((FV, FV)) => FV = { case (a, b) => new FV(a.data ++ b.data.map { case (i, v) => (i + n) -> v }) }

/**
 * Keeps the symbols with count >= minCount and relative frequency >= prune, by name, then unkToken when unk;
 * gives their dict, index, background probabilities (unkToken's is the dropped mass) and the token total.
 */
def bkgS[T](minCount: Int, prune: Float, unk: Boolean): Estimator[Seq[Symbol], (MMap[Symbol, Int], Array[Symbol], FV, Int)] = docs => {
  val counts = countTokens2(docs.toSeq.flatten)
  val total = counts.values.sum
  val kept = counts.filter { case (_, n) => n >= minCount && n.toDouble / total >= prune }.keys.toArray.sortBy(_.name)
  val index = if (unk) kept :+ unkToken else kept
  val probs = kept.map(counts(_).toDouble / total)
  val dropped = (total - kept.map(counts).sum).toDouble / total
  (MMap.from(index.zipWithIndex), index, new FV((if (unk) probs :+ dropped else probs).zipWithIndex.map(_.swap)), total)
}
def bkgS(minCount: Int, prune: Float)(implicit log: Logger): Estimator[Seq[Symbol], ((MMap[Symbol, Int], Array[Symbol], FV), Int)] = docs => {
  val (dict, index, bkg, total) = docs =+>: bkgS[Symbol](minCount, prune, true)
  log("INFO", "Background model: %d features from %d tokens", index.length, total)
  ((dict, index, bkg), total)
}

/** Mean and standard deviation per index (a missing entry counts as 0), and the number of vectors. */
val zbkg: Estimator[FV, (FV, FV, Int)] = vs => {
  val n = vs.size
  val sum, sq = MMap[Int, Double]().withDefaultValue(0.0)
  for (v <- vs; (i, x) <- v.data) { sum(i) += x; sq(i) += x * x }
  val mean = sum.map { case (i, s) => i -> s / n }
  (new FV(mean), new FV(sq.map { case (i, s) => i -> math.sqrt(math.max(0, s / n - mean(i) * mean(i))) }), n)
}

/**
 * iter passes of online MIRA in data order. Classification moves the gold label's weights up and the best
 * other's down while its margin is under 1; regression moves the one vector towards `label.name.toDouble`.
 * Averaging keeps u, the sum of each update times c, the number of items seen before it, so that w - u / c is
 * the mean of the weights after each item.
 */
def train(dims: Int, trainer: MIRA, average: Boolean, iter: Int, regress: Boolean = false)(implicit log: Logger): Estimator[(FV, Symbol), (LinearModel, Int)] = data => {
  val labels = data.map(_._2).toArray.distinct.sortBy(_.name)
  val model = new LinearModel(labels, Array.fill(if (regress) 1 else labels.length, dims)(0.0), regress)
  val w = model.weights
  val u = Array.fill(w.length, dims)(0.0)
  val row = labels.zipWithIndex.toMap
  var c = 0
  var errors = 0
  def update(k: Int, x: FV, tau: Double) = for ((i, v) <- x.data) { w(k)(i) += tau * v; u(k)(i) += c * tau * v }
  for (pass <- 1 to iter) {
    errors = 0
    for ((x, y) <- data) {
      if (regress) {
        val p = model.predict(x)
        if (model.nearest(p) != y) errors += 1
        val err = y.name.toDouble - p
        update(0, x, math.signum(err) * trainer.step(math.abs(err), x.norm2))
      } else {
        val g = row(y)
        val gold = x.dot(w(g))
        for ((best, b) <- labels.indices.filter(_ != g).map(k => x.dot(w(k)) -> k).maxOption) {
          if (best >= gold) errors += 1
          if (gold - best < 1) {
            val tau = trainer.step(1 - (gold - best), 2 * x.norm2)
            update(g, x, tau); update(b, x, -tau)
          }
        }
      }
      c += 1
    }
    log("INFO", "Pass %d: %d errors", pass, errors)
  }
  if (average) for (k <- w.indices; i <- 0 until dims) w(k)(i) -= u(k)(i) / c
  (model, errors)
}

/** Accuracy of the top label, and a confusion matrix: gold rows, guessed columns. */
def scoreClassification(r: Iterable[(Seq[(Double, Symbol)], Symbol)]): (Double, Seq[String]) = {
  val pairs = r.map { case (scores, gold) => gold -> scores.head._2 }.toSeq
  val labels = pairs.flatMap(p => Seq(p._1, p._2)).distinct.sortBy(_.name)
  val counts = pairs.groupMapReduce(identity)(_ => 1)(_ + _)
  val rows = ("gold\\guess" +: labels.map(_.name)) +: labels.map(g => g.name +: labels.map(l => counts.getOrElse(g -> l, 0).toString))
  val cell = "%" + (rows.flatten.map(_.length).max + 1) + "s"
  val lines = rows.map(_.map(cell.format(_)).mkString)
  (pairs.count(p => p._1 == p._2).toDouble / pairs.size, lines)
}

/** Mean squared error of the top score against the gold label's number, and per gold level its count and mean
 * prediction. */
def scoreRegression(r: Iterable[(Seq[(Double, Symbol)], Symbol)]): (Double, Seq[String]) = {
  val pairs = r.map { case (scores, gold) => gold.name.toDouble -> scores.head._1 }.toSeq
  val levels = pairs.groupMap(_._1)(_._2).toSeq.sortBy(_._1)
    .map { case (g, ps) => "level %s: %d items, mean prediction %.3f".format(g, ps.size, ps.sum / ps.size) }
  (pairs.map { case (g, p) => (p - g) * (p - g) }.sum / pairs.size, levels)
}

}
}
