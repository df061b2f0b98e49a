/*
 * Trains and tests a text labeller built on character and word n-gram features that are normalized
 * against a background model. Labelled data comes from separate train and test files, or from one
 * file that is grouped by label and split. Training builds a feature dictionary, index and
 * background model, trains a linear model, and writes these with the n-gram settings to a model
 * file. The classifier is then always rebuilt from a model file by getClassifier, so the write
 * order in run and the read order there must match.
 */
import java.io.PrintStream
import scala.collection.mutable.{HashMap,ArrayBuffer}
import text._
import Utils._
import mira.FV
import mira.classifier._

object LID extends InternalPipeRunner[Unit] with TrainerTemplate with ClassifierFactory[String] {
  /**
   * The label is the leading run of non-space characters, then one or more tabs, then the text;
   * "en\tHi there" gives label "en" and text "Hi there".
   */
  val LabelText = """(?s)^(\S+)\t+(.*)$""".r // Note: (?s) lets . also match line breaks

  val skipLabels = (labeltext: (String, Symbol)) => labeltext._1

  override val program = "lid-test"

  /**
   * Defaults that the config arguments below can overwrite; a loaded model uses its own saved
   * orders and cutoff instead.
   */
  var (wOrder, cOrder, minCount, prune, cutoff) = (1, 3, 2, 0f, 1e10f)
  config += "Front End" -> Params(
       "bkg-min-count" -> new Arg( minCount, minCount= _, "Minimum count for background models", ArgRW.readInt),
              "bkg-prune" -> new Arg( prune, prune= _, "Prune features with p < this value from the background model", ArgRW.readFloat),
        "norm-cutoff" -> new Arg( cutoff, cutoff= _, "After normalization, force normalized feature to be min(norm-cutoff, feature-value)", ArgRW.readFloat),
       "word-ngram-order" -> new Arg( wOrder, wOrder= _, "Word N-gram order for feature extraction", ArgRW.readInt),
       "char-ngram-order" -> new Arg( cOrder, cOrder= _, "Character N-gram order for feature extraction", ArgRW.readInt)
  )

  def labelledFileInput(fn: String) = FileLines(fn).zipWithIndex.map { case (s, idx) =>
    s match {
      case LabelText(label, text) => text -> Symbol(label)
      case _ => throw new Fatal("line " + idx + ": '" + s + "' doesn't match!")
    }
  }

  def wcNgrams(corder: Int, worder: Int) = {
    // Each input yields its character n-grams followed by its word n-grams as one sequence.
    val cn = liftC(charTokenizer) * liftC(ngrams2[Char](1, corder, "-"))
    val wn = liftC(wordTokenizer()) * liftC(ngrams2[String](1, worder, "-"))
    (s: String) => { cn.on1(s) ++ wn.on1(s) }
  }

  def preprocess(corder: Int = 3, worder: Int = 1) = liftC(cleanSpace()) * liftC(wcNgrams(corder, worder))

  def lidExtractor(bkg: FV, dict: scala.collection.mutable.Map[Symbol,Int], corder: Int, worder: Int, cutoff: Float) =
    // Must stay the same as the training pipeline in run, or feature ids and normalization will
    // not line up with the model.
    preprocess(corder, worder) * liftC(countTokens2[Symbol]) * liftC(counts2fv(dict,true)) * liftC(mira.classifier.norm(bkg, cutoff))

  def getClassifier(fn: String) = {
    assert(s2f(fn).exists, "Can't find LID model file: " + fn)
    withObjectInput(fn) { f =>
      // Read in exactly the order run writes: cOrder, wOrder, cutoff, dict, index, background,
      // model.
      val cOrder = f.readObject.asInstanceOf[Int]
      val wOrder = f.readObject.asInstanceOf[Int]
      val cutoff = f.readObject.asInstanceOf[Float]
      val dict = f.readObject.asInstanceOf[scala.collection.mutable.Map[Symbol,Int]]
      val index = f.readObject.asInstanceOf[Array[Symbol]]
      val bkg = FV.obj(f)
      val model = f.readObject.asInstanceOf[mira.LinearModel]
      new Classifier[String] {
        val fExtractor = lidExtractor(bkg, dict, cOrder, wOrder, cutoff).on1 _
        def classify(input: String) = {
          val fv = fExtractor(input)
          // Returns scores for all labels as (score, label) pairs, which the test report prints.
          model.csortScores(fv)
        }
        def regress(input: String) = throw new Fatal("Regression not suppored for discrete class problems")
      }
    }
  }

  def run(args: Array[String]): Unit = {
    // load dataset and split into training and test subsets, or use file-based division of dataset
    val (trainSplit, testSplit) = if (all == "") (null, null) else {
      val set = HashMap[Symbol, ArrayBuffer[(String, Symbol)]]()
      labelledFileInput(all).foreach { case (doc, label) =>
        // Groups documents by label so splitLabelledData can split each label's documents.
        if (!(set isDefinedAt label)) set(label) = ArrayBuffer()
        set(label) += doc -> label
      }
      datasetBreakdown(set)
      splitLabelledData(set, split)
    }
    val trainer = modelTrainer

    // get mapper from feature space to classifier score
    val classifier = if (s2f(trainSet).exists || trainSplit != null) {

      // Perform training, first computing a new feature space
      log("INFO", "Starting training...")
      // An existing trainSet file takes precedence over the split.
      val items = if (s2f(trainSet).exists) labelledFileInput(trainSet) else trainSplit
      val labels = items.map(_._2).toList
      val prepped = (items |>: liftC(skipLabels) * preprocess(cOrder, wOrder))
      val ((dict, index, bkgmodel), _) = prepped =+>: bkgS(minCount, prune)(log)
      val vectors = (prepped |>: (
          (liftC(countTokens2[Symbol]) * liftC(counts2fv(dict,true)) * liftC(mira.classifier.norm(bkgmodel, cutoff)))
        )).toList
      log("INFO", "There are %d vectors in training", vectors.length)
      log("INFO", "There are %d dimensions in the feature space", index.length)

      // index.length gives the feature dimension, so every vector id must come from dict.
      val (model, _) = (vectors zip labels) =+>: train(index.length, trainer, average, iter)(log)

      // Without modelfn the model goes to a temp file that is deleted on exit, so it lasts only
      // for this run.
      val outfn = if (modelfn == "") {
          val tf = java.io.File.createTempFile("tmp","mod")
          tf.deleteOnExit
          tf.getAbsolutePath
        } else modelfn
      log("INFO", "Training complete.")
      withObjectOutput(outfn) { f =>  // save everything needed for classifying
        f.writeObject(cOrder)
        f.writeObject(wOrder)
        f.writeObject(cutoff)
        f.writeObject(dict)
        f.writeObject(index)
        bkgmodel.writeObj(f)
        model.save(f)
      }

      // new feature extractor
      getClassifier(outfn)
    } else {
      // No training data: modelfn must name an existing file, or the assert in getClassifier
      // fails.
      getClassifier(modelfn)
    }
    
    if (s2f(testSet).exists || testSplit != null) {
      val items = if (s2f(testSet).exists) labelledFileInput(testSet) else testSplit
      val labels = items.map(_._2).toList
      val scores = for (doc <- items) yield classifier.classify(doc._1)
      val (score, confmat) = scoreClassification( scores zip labels )
      log("INFO", "# of trials: " + labels.length)
      confmat.foreach(x => log("INFO", x))
      log("INFO", "accuracy = %f", score)
      if (scorefn != "") withPrint(scorefn)(
        (f: PrintStream) => for (((text, lab), guess) <- items.toList zip scores) {
          // Each line looks like "en Hi there ::: en -> 0.9 fr -> 0.1": gold label, text, then
          // every label with its score.
          f.println( "%s %s ::: %s" % (lab.name, text, guess.map({ case (score,label) => label.name + " -> " + score }).mkString(" ")) )
        }
      )
    }
  }
}
