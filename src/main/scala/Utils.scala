/*
 * Holds the program's shared plumbing. Pipe wraps a function so steps chain with `*` and map over
 * collections with `|>:`, and the with* helpers close their file after the body runs. Arg, Params
 * and Config describe command-line options grouped into named sections. InternalPipeRunner.main
 * either prints help from config or passes the arguments through configure, which sets each
 * matched option, and hands the leftover words to run; a Fatal or AssertionError from any of this
 * is logged and exits with status 1. TrainerTemplate adds a Training section, backed by vars the
 * setters overwrite, plus helpers for splitting labelled data.
 */
import java.io.{File, FileInputStream, FileOutputStream, ObjectInputStream, ObjectOutputStream, PrintStream}
import scala.collection.mutable.LinkedHashMap

/** An error that ends the program with its message. */
class Fatal(msg: String) extends Exception(msg)

/** A processing step; `*` chains steps, `data |>: pipe` maps every item. */
class Pipe[-A, +B](f: A => B) {
  def on1(a: A): B = f(a)
  /**
   * `next` runs on the output of f, so (p * q).on1(a) is q.on1(p.on1(a)).
   */
  def *[C](next: Pipe[B, C]): Pipe[A, C] = new Pipe((a: A) => next.on1(f(a)))
  /**
   * The name ends in a colon, so it binds to its right operand: `data |>: pipe` calls
   * pipe.|>:(data).
   */
  def |>:(data: Iterable[A]): Seq[B] = data.map(f).toSeq
}

object Utils {
  def liftC[A, B](f: A => B): Pipe[A, B] = new Pipe(f)
  /**
   * With the Pipe on the left, `p |>: data` calls data.|>:(p), which lands here.
   */
  implicit class PipeData[A](data: Iterable[A]) { def |>:[B](p: Pipe[A, B]): Seq[B] = p.|>:(data) }
  /**
   * Lets a format string be applied as `"%d items" % 3`.
   */
  implicit class Format(s: String) { def %(args: Any*): String = s.format(args*) }

  def s2f(fn: String) = new File(fn)
  def FileLines(fn: String): Seq[String] = {
    val src = scala.io.Source.fromFile(fn, "UTF-8")
    // Lines are copied into a Vector before close, so the result outlives the source; line
    // terminators are dropped.
    try src.getLines().toVector finally src.close()
  }
  def withObjectInput[T](fn: String)(body: ObjectInputStream => T): T = {
    val in = new ObjectInputStream(new FileInputStream(fn))
    // The stream is closed even when body throws.
    try body(in) finally in.close()
  }
  def withObjectOutput[T](fn: String)(body: ObjectOutputStream => T): T = {
    val out = new ObjectOutputStream(new FileOutputStream(fn))
    try body(out) finally out.close()
  }
  def withPrint[T](fn: String)(body: PrintStream => T): T = {
    val out = new PrintStream(fn, "UTF-8")
    try body(out) finally out.close()
  }

  /**
   * A LinkedHashMap keeps insertion order, so help lists options in the order they were declared.
   */
  type Params = LinkedHashMap[String, Arg[?]]
  object Params { def apply(args: (String, Arg[?])*): Params = LinkedHashMap(args*) }
}
import Utils._

/** One option; setting it from text calls `setter(read(text))`. */
class Arg[T](val default: T, setter: T => Unit, val help: String, read: String => T) {
  /**
   * A failed read, such as "x".toInt throwing NumberFormatException, reaches configure before
   * setter runs.
   */
  def set(text: String): Unit = setter(read(text))
}
object ArgRW {
  val readInt: String => Int = _.toInt
  val readFloat: String => Float = _.toFloat
  /**
   * toBoolean accepts only true or false, in any case, and throws IllegalArgumentException
   * otherwise.
   */
  val readBoolean: String => Boolean = _.toBoolean
  val readString: String => String = identity
}

class Config(val sections: LinkedHashMap[String, Params]) {
  /**
   * The clone is shallow, so the Params maps stay shared; a section name already present is
   * replaced in its old position.
   */
  def +(section: (String, Params)): Config = new Config(sections.clone() += section)
}

trait InternalPipeRunner[T] {
  def program: String
  /**
   * A var, because traits add sections with `config += ...`, which reassigns it.
   */
  var config = new Config(LinkedHashMap())
  implicit object log extends mira.classifier.Logger {
    def apply(level: String, fmt: String, args: Any*): Unit =
      // Formats only when args are given, so a bare message containing % is printed as it stands.
      System.err.println(level + ": " + (if (args.isEmpty) fmt else fmt.format(args*)))
  }
  def run(args: Array[String]): T

  /** Sets every `--name value` option, in whichever section holds it, and gives back the other words. */
  def configure(args: List[String]): List[String] = args match {
    case opt :: rest if opt.startsWith("--") =>
      // The first section in order that holds the name wins; drop(2) strips the leading dashes.
      val arg = config.sections.values.flatMap(_.get(opt.drop(2))).headOption.getOrElse(throw new Fatal("unknown option " + opt))
      rest match {
        case value :: more =>
          // Only IllegalArgumentException becomes Fatal; other errors from the setter propagate.
          try arg.set(value) catch { case _: IllegalArgumentException => throw new Fatal("bad value for " + opt + ": " + value) }
          configure(more)
        case Nil => throw new Fatal("missing value for " + opt)
      }
    // Plain words keep their order, so options may be mixed in among them.
    case word :: rest => word :: configure(rest)
    case Nil => Nil
  }

  def main(args: Array[String]): Unit = try {
    // --help anywhere skips configure and run.
    if (args.contains("--help")) {
      println(program)
      for ((section, params) <- config.sections) {
        println(section + ":")
        for ((name, arg) <- params) println("  --%-18s %s (default: %s)".format(name, arg.help, arg.default))
      }
    } else run(configure(args.toList).toArray)
  } catch { case e @ (_: Fatal | _: AssertionError) => log("ERROR", e.getMessage); sys.exit(1) }
}

trait TrainerTemplate { self: InternalPipeRunner[?] =>
  var all, trainSet, testSet, modelfn, scorefn = ""
  var split = 0.2f
  var iter = 10
  var average = true
  var C = 1.0f
  // This runs while the mixing object is constructed, so each default is the var's value at that
  // moment.
  config += "Training" -> Params(
    "all" -> new Arg(all, all = _, "Labelled data, split by label into training and test items", ArgRW.readString),
    "train" -> new Arg(trainSet, trainSet = _, "Training data", ArgRW.readString),
    "test" -> new Arg(testSet, testSet = _, "Test data", ArgRW.readString),
    "model" -> new Arg(modelfn, modelfn = _, "Model file: written after training, else read", ArgRW.readString),
    "scores" -> new Arg(scorefn, scorefn = _, "File for the scores of each test item", ArgRW.readString),
    "split" -> new Arg(split, split = _, "Fraction of each label of --all held out for testing", ArgRW.readFloat),
    "iter" -> new Arg(iter, iter = _, "Training passes", ArgRW.readInt),
    "average" -> new Arg(average, average = _, "Average the weights of all updates", ArgRW.readBoolean),
    "C" -> new Arg(C, C = _, "MIRA aggressiveness: the largest step of one update", ArgRW.readFloat)
  )

  def modelTrainer = new mira.MIRA(C)

  def datasetBreakdown(set: collection.Map[Symbol, Iterable[?]]): Unit =
    for ((label, items) <- set.toSeq.sortBy(_._1.name)) log("INFO", "%s: %d items", label.name, items.size)

  /** Labels in name order; of each label's items, the first round(n(1 - split)) train and the rest test. */
  def splitLabelledData[T](set: collection.Map[Symbol, Iterable[(T, Symbol)]], split: Float): (Seq[(T, Symbol)], Seq[(T, Symbol)]) = {
    // Three items with split 0.5 give round(1.5) = 2 for training and 1 for testing.
    val parts = set.toSeq.sortBy(_._1.name).map { case (_, items) => items.toSeq.splitAt(math.round(items.size * (1 - split))) }
    (parts.flatMap(_._1), parts.flatMap(_._2))
  }
}
