/*
 * Trains or loads a linear model that predicts ILR proficiency ratings for documents, then
 * optionally scores it on labelled test data. Each document is a .txt file whose first line holds
 * the rating and whose other lines hold the text. Feature vectors merge log-normalized n-gram
 * counts, weighed against a background model, with three z-normalized length statistics. run
 * either splits one labelled directory or uses separate train and test directories. After training
 * it writes the model and its front-end state to an object stream, then reloads it through
 * getClassifier, which must read the fields in the same order they were written.
 */
import mira._
import text._

import classifier._

import collection.mutable.{ArrayBuffer,Map=>MMap}

import Utils._

object ILR extends InternalPipeRunner[Unit] with TrainerTemplate with ClassifierFactory[Seq[String]] {
    /**
     * Drops the label from a (text, label) pair so the text-only feature pipelines can run over
     * labelled data.
     */
    val skipLabels = (labeltext: (Seq[String],Symbol)) => labeltext._1

    // ILR-specific input processing
    val ILRPlus = """^(\d+)\+$""".r
    val ILRFrac = """^\d+(\.\d*)?$""".r
    /**
     * "2" and "2.5" parse as they are, "2+" becomes 2.5, and anything else gives -1, which callers
     * treat as a missing rating.
     */
    def toILR(ilr: String) : Float = ilr match {
        case ILRFrac(_) => ilr.toFloat
        case ILRPlus(g) => g.toFloat + .5f
        case _ => -1f
    }
    /**
     * The trimmed first line is the rating, so "3+" yields the label '3.5 and "3" yields '3.0.
     * Each later non-empty line is split into chunks at runs of escaped or literal br and p tags.
     * A missing rating logs a warning and returns unkToken as the label.
     */
    def readDOMINO(f: String) = {
        var ilr = -1f
        val text = new ArrayBuffer[String]
        FileLines(f).map(_.trim).zipWithIndex.foreach {
            case (line,0) => ilr = toILR(line)
            case (line,_) if line.matches("""^.+$""") => text ++= line.split("""(\s*&lt;br&gt;\s*|\s*(<br>|<p>)\s*)+""")
            case _ => ()
        }
        if(ilr == -1) {
            log("WARN","file %s has no ILR rating!",f)
            (text.toSeq,unkToken)
        } else {
            (text.toSeq,Symbol(ilr.toString))
        }
    }
    /**
     * Builds a lazy view over the .txt files in the directory, so files are read when the view is
     * traversed, and drops documents whose label is unkToken.
     */
    def labelledFileInput(dir: String) = {
        s2f(dir).listFiles.view.filter(_.getAbsolutePath matches """^.*\.txt$""").flatMap{ f =>
            readDOMINO(f.getAbsolutePath) match {
                case (_,l) if l == unkToken => None
                case x => Some(x)
            }
        }
    }

    /**
     * Each lifted step is chained with * and runs in the order listed, ending with ilrSplit to
     * produce tokens.
     */
    lazy val tokenizer = liftC(cleanSpace(defaultSpace)) * liftC(normalizeURLs("+URL+")) *
        liftC(normalizeCurrency("+CURRENCY+")) *
        liftC(normalizeDate("+DATE+")) *
        liftC(normalizeNumbers("+NUMBER+")) * liftC(normalizeAbbrs) * liftC(normalizePunct) *
        liftC(decontract()) * liftC(lowerCase) * liftC(ilrSplit)
    // accurate word/sentence counting requires especially careful tokenizing
    val Abbr = """^([A-Za-z]|\d+)\.$""".r
    /**
     * Splits punctuation off both ends of a word, so "(word)" becomes "(", "word" and ")".
     * Connector punctuation such as "_" counts as part of the word.
     */
    val SEPunctWord = """^(\p{P}+)(([^\p{P}]|[\p{Pc}])+?)(\p{P}+)$""".r
    val EndPunctWord = """^(([^\p{P}]|[\p{Pc}])+?)(\p{P}+)$""".r
    val StartPunctWord = """^(\p{P}+)(([^\p{P}]|[\p{Pc}])+)$""".r
    /**
     * Splits on whitespace, space separators and hyphens. A lone letter or a number followed by a
     * period, such as "A." or "3.", stays as one token; otherwise edge punctuation is split off,
     * so "hello," gives "hello" and ",".
     */
    val ilrSplit = (s: String) => s.split("""(\s|\p{Zs}|-)+""").flatMap {
        case Abbr(g) => Array(g+".")
        case SEPunctWord(p1,word,_,p2) => Array(p1,word,p2)
        case EndPunctWord(word,_,punct) => Array(word,punct)
        case StartPunctWord(punct,word,_) => Array(punct,word)
        case w => Array(w)
    }
    /**
     * For each chunk, counts tokens and their characters to build features 0, 1 and 2.
     */
    val ilrLengths = (sents: Seq[String]) => {
        var wc,cc,slen=0
        sents.foreach( s => {
            val words = tokenizer on1 s
            words.foreach(w => { wc += 1; cc += w.length })
            slen += words.length
        })
        // The features are the average tokens per chunk, the total token count and the average
        // characters per token. Chunks of 3 and 5 tokens with 24 characters in total give (4.0,
        // 8.0, 3.0).
        val ret = Array(slen.toDouble / sents.length, wc.toDouble, cc.toDouble / wc)
        new FV((0 until ret.length) zip ret)
    }

    def ilrTokens(order: Int) = liftC(tokensFromLines((s: String) => tokenizer on1 s)) * liftC(ngrams2(1, order, "-"))
    /**
     * Counts the tokens, maps them to dimensions through dict and log-normalizes them against
     * bkgmodel, capping the values with cutoff.
     */
    def tokens2vectors(bkgmodel: FV, dict: MMap[Symbol,Int], cutoff: Float, unk: Boolean = false) =
        liftC(countTokens2[Symbol] _) * liftC(counts2fv(dict,unk)) * liftC(lognorm(bkgmodel, cutoff))
    def normalizeLengths(mean: FV, std: FV) = znorm(mean,std)
    def ilrExtractor(
        bkgmodel: FV, dict: MMap[Symbol,Int],
        mean: FV, std: FV,
        order: Int, cutoff: Float, vocabSize: Int): Seq[String]=>FV =
    {
        // Repeats the training pipeline, so any change to how run builds vectors must also be made
        // here. vocabSize matches index.length from training.
        val wordGenerator = ilrTokens(order) * tokens2vectors(bkgmodel, dict, cutoff)
        val lenGenerator = liftC(ilrLengths) * liftC(znorm(mean,std))
        val merger = mergeVectors[String](vocabSize)
        (doc: Seq[String]) => merger((wordGenerator on1 doc, lenGenerator on1 doc))
    }
    /**
     * Reads the fields in the order that run writes them; reordering either side breaks loading.
     */
    def getClassifier(fn: String): Classifier[Seq[String]] = {
        assert(s2f(fn).exists, "Can't find ILR model file: "+fn)
        withObjectInput(fn) { f =>
            val order = f.readObject.asInstanceOf[Int]
            val cutoff = f.readObject.asInstanceOf[Float]
            val dict = f.readObject.asInstanceOf[MMap[Symbol,Int]]
            val index = f.readObject.asInstanceOf[Array[Symbol]]
            val mean = FV.obj(f)
            val std = FV.obj(f)
            val bkg = FV.obj(f)
            val lm = f.readObject.asInstanceOf[LinearModel]

            new Classifier[Seq[String]] {
                val fExtractor = ilrExtractor(bkg, dict, mean, std, order, cutoff, index.length)
                // Returns (score, label) pairs from csortScores.
                def classify(input: Seq[String]) = lm.csortScores(fExtractor(input))
                // Takes the first component of the first pair that classify returns.
                def regress(input: Seq[String]) = classify(input)(0)._1
            }
        }
    }

    val program = "ilr-test"

    // new options
    var ngOrder = 1
    /**
     * These defaults hold until the config entries below overwrite them from the arguments.
     */
    var minCount = 2
    var prune = 0f
    var cutoff = 1e10f
    var regress = true

    config = config + ("Front End" -> Params(
        "ngram-order" -> new Arg(ngOrder, (v: Int) => ngOrder = v,
            "N-gram order for feature extraction", ArgRW.readInt),
        "bkg-min-count" -> new Arg(minCount, (v: Int) => minCount = v,
            "Minimum count for background models", ArgRW.readInt),
        "bkg-prune" -> new Arg(prune, (v: Float) => prune = v,
            "Prune features with p < this value from the background model", ArgRW.readFloat),
        "norm-cutoff" -> new Arg(cutoff, (v: Float) => cutoff = v,
            "After normalization, force normalized feature to be min(norm-cutoff, feature-value)", ArgRW.readFloat)
    ))
    // Adds the regress flag to the existing Training section; it decides both how the model is
    // trained and how it is scored.
    config.sections("Training")("regress") = new Arg(regress, (v: Boolean) => regress = v, "Regress models", ArgRW.readBoolean)

    /**
     * At least one of all, trainSet or modelfn must be given.
     */
    def run(args: Array[String]) = {
        // check arguments
        assert(all != "" || trainSet != "" || modelfn != "")

        // split data, if necessary
        val (trainSplit,testSplit) =
            // Groups the documents by label, logs the counts and splits each group into training
            // and test parts.
            if(all=="") (null,null) else {
                val set = collection.mutable.HashMap[Symbol,ArrayBuffer[(Seq[String],Symbol)]]()
                labelledFileInput(all) foreach { case (text,label) =>
                    if(!set.isDefinedAt(label)) set(label) = ArrayBuffer()
                    set(label) += (text -> label)
                }
                datasetBreakdown(set)
                splitLabelledData(set, split)
            }
        val trainer = modelTrainer

        // train or load a model
        val classifier = if( s2f(trainSet).exists || trainSplit != null ) {
            log("INFO","Starting training...")
            // An existing trainSet directory takes precedence over the split from all.
            val trainData = if( s2f(trainSet).exists ) labelledFileInput(trainSet) else trainSplit
            val labels = trainData.map(_._2).toList
            // extract features
            val wordFeatures = liftC(skipLabels) * ilrTokens(ngOrder) |>: trainData
            val lenFeatures = liftC(skipLabels) * liftC(ilrLengths) |>: trainData

            // Builds the word dictionary, the index and the background model, keeping entries that
            // meet minCount and prune.
            val (dict,index,bkgmodel,_) = wordFeatures =+>: bkgS[String](minCount, prune, false)
            // Mean and standard deviation of the length features, used for the z-normalization.
            val (lenmean,lenstd,_) = lenFeatures =+>: zbkg
            val wordVectors = (tokens2vectors(bkgmodel, dict, cutoff) |>: wordFeatures).toList
            val lenVectors = (liftC(normalizeLengths(lenmean,lenstd)) |>: lenFeatures)
            val vectors = (liftC(mergeVectors[Symbol](index.length)) |>: (wordVectors zip lenVectors)).toSeq
            // Word features use the first index.length dimensions, and the length features add
            // lenmean.data.length more.
            val vdims = index.length + lenmean.data.length
            // train
            log("INFO","There are %d vectors in training",vectors.length)
            log("INFO","There are %d dimensions in the feature space",vdims)
            val (model,_) = (vectors zip labels) =+>: train(vdims, trainer, average, iter, regress)
            log("INFO","Training complete.")
            // save to a file, if necessary
            val outfn = if(modelfn != "") modelfn else {
                val tf = java.io.File.createTempFile("tmp","mod")
                tf.deleteOnExit
                tf.getAbsolutePath
            }
            withObjectOutput(outfn) { f =>
                f.writeObject(ngOrder)
                f.writeObject(cutoff)
                f.writeObject(dict)
                f.writeObject(index)
                lenmean.writeObj(f)
                lenstd.writeObj(f)
                bkgmodel.writeObj(f)
                model.save(f)
            }
            getClassifier(outfn)
        } else {
            getClassifier(modelfn)
        }

        // output accuracy numbers for test set
        if( s2f(testSet).exists || testSplit != null ) {
            val testData = if( s2f(testSet).exists ) labelledFileInput(testSet) else testSplit
            val labels = testData.map(_._2).toList
            val scores = testData.map( doc => classifier.classify(doc._1) )
            log("INFO","# of trials: "+labels.length)
            // Regression mode reports the MSE from scoreRegression, otherwise the accuracy from
            // scoreClassification, with the confusion-matrix lines logged after it.
            val (accuracy,confmat) = if( regress )
                scoreRegression( scores zip labels )
                else
                scoreClassification( scores zip labels )
            log("INFO","accuracy / regression MSE = %f",accuracy)
            confmat.foreach( log("INFO",_) )
            // Writes one line per test document: the gold label, the text, then each label and its
            // score as "label -> score".
            if( scorefn != "" ) withPrint( scorefn ) { f => (testData.toList zip scores).foreach { case ((text,cat),guess) =>
                f.println("%s %s ::: %s" % (cat.name,text,guess.map(p => p._2.name+" -> "+p._1).mkString(" ")))
            } }
        }
    }
}
