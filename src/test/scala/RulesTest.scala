/*
 * Checks the rules the jobs rest on, calling the functions and program objects directly with
 * expected values worked out by hand.
 */
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._
import mira.FV
import mira.classifier._

/** The rules that the jobs rest on. */
class RulesTest {
  @Test def ilrInputRules(): Unit = {
    assertEquals(Seq(3f, 3.5f, 2.5f, -1f), Seq("3", "3.5", "2+", "x").map(ILR.toILR))
    val dir = Files.createTempDirectory("ilr")
    Files.writeString(dir.resolve("a.txt"), "2+\nOne.<br>Two. &lt;br&gt; Three.\n\nFour.<p>Five.\n")
    Files.writeString(dir.resolve("b.txt"), "none\nText.\n")
    assertEquals((Seq("One.", "Two.", "Three.", "Four.", "Five."), Symbol("2.5")), ILR.readDOMINO(dir.resolve("a.txt").toString))
    assertEquals(unkToken, ILR.readDOMINO(dir.resolve("b.txt").toString)._2)
    assertEquals(1, ILR.labelledFileInput(dir.toString).size)
    assertEquals(Seq("(", "hello", "),"), ILR.ilrSplit("(hello),").toSeq)
    assertEquals(Seq(1.5, 3.0, 4.0 / 3), ILR.ilrLengths(Seq("a bc", "d")).data.map(_._2).toSeq)
  }

  @Test def textRules(): Unit = {
    val t = ILR.tokenizer on1 "Mr. Smith  paid $12.50 on 12/25/2020, didn't he? See http://x.org/a today"
    assertEquals(Seq("mr", "smith", "paid", "+currency+", "on", "+date+", ",", "did", "n't", "he", "?", "see", "+url+", "today"), t.toSeq)
    assertEquals(Seq("a", "b", "c", "a-b", "b-c").map(Symbol(_)), text.ngrams2[String](1, 2, "-")(Seq("a", "b", "c")))
    assertEquals(Seq("a", "b", " ", "c", "a-b", "b- ", " -c", "ab", "c").map(Symbol(_)), LID.preprocess(2, 1) on1 "ab  c")
  }

  @Test def optionsAndSplits(): Unit = {
    // configure bypasses start, so the options it sets are reset by hand below.
    try {
      assertEquals(List("rest"), LID.configure(List("--iter", "3", "rest", "--bkg-prune", "0.5")))
      assertEquals((3, 0.5f), (LID.iter, LID.prune))
    } finally { LID.iter = 10; LID.prune = 0f }
    assertThrows(classOf[Fatal], () => LID.configure(List("--bogus", "1")))
    val set = Map(Symbol("b") -> (1 to 10).map(_ -> Symbol("b")), Symbol("a") -> (1 to 5).map(_ -> Symbol("a")))
    val (train, test) = LID.splitLabelledData(set, 0.2f)
    // Labels run in name order: a has 5 items, round(4.0) = 4 train, and b has 10, round(8.0) = 8
    // train.
    assertEquals(Seq(1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8), train.map(_._1))
    assertEquals(Seq(5, 9, 10), test.map(_._1))
  }

  @Test def backgroundNormsAndScores(): Unit = {
    val (a, b, c) = (Symbol("a"), Symbol("b"), Symbol("c"))
    // Counts are a 3, b 1, c 2 of 6; minCount 2 drops b, whose mass 1/6 becomes the unk
    // probability.
    val (dict, index, bkg, total) = Seq(Seq(a, a, b), Seq(a, c, c)) =+>: bkgS[Symbol](2, 0f, true)
    assertEquals((Seq(a, c, unkToken), 6), (index.toSeq, total))
    assertEquals(Seq(0.5, 2.0 / 6, 1.0 / 6), bkg.data.map(_._2).toSeq)
    val fv = counts2fv(dict, true)(Map(a -> 1, b -> 2, Symbol("d") -> 1))
    // b (2) and the unseen d (1) both land on the unk index: 3.
    assertEquals(Seq(0 -> 1.0, 2 -> 3.0), fv.data.toSeq)
    // The total is 4: a gives 1/4/0.5 = 0.5, and unk gives 3/4/(1/6) = 4.5, capped at 2.
    assertEquals(Seq(0 -> 0.5, 2 -> 2.0), norm(bkg, 2f)(fv).data.toSeq)
    // log1p comes before the cap, and log1p(4.5) is about 1.70, under 2.
    assertEquals(Seq(0 -> math.log1p(0.5), 2 -> math.log1p(4.5)), lognorm(bkg, 2f)(fv).data.toSeq)
    val (known, _, _, _) = Seq(Seq(a, a, b), Seq(a, c, c)) =+>: bkgS[Symbol](2, 0f, false)
    assertEquals(Set(a, c), known.keySet)
    // Without unk, b is dropped instead of pooled.
    assertEquals(Seq(0 -> 1.0), counts2fv(known, false)(Map(a -> 1, b -> 2)).data.toSeq)
    val r = Seq(Seq(1.0 -> a, 0.0 -> b) -> a, Seq(1.0 -> b) -> a, Seq(1.0 -> b) -> b, Seq(1.0 -> a) -> a)
    // Three of the four top labels match gold.
    assertEquals(0.75, scoreClassification(r)._1, 1e-9)
    // The squared errors are 1 and 0, so the mean is 0.5.
    assertEquals(0.5, scoreRegression(Seq(Seq(2.0 -> a) -> Symbol("1.0"), Seq(3.0 -> a) -> Symbol("3.0")))._1, 1e-9)
    val (mean, std, n) = Seq(new FV(Seq(0 -> 1.0, 1 -> 2.0)), new FV(Seq(0 -> 5.0, 1 -> 2.0))) =+>: zbkg
    val z = znorm(mean, std)(new FV(Seq(0 -> 7.0, 1 -> 7.0)))
    // Index 0 has mean 3 and std 2, so (7 - 3) / 2 = 2; index 1 has std 0, so it is only centred:
    // 7 - 2 = 5.
    assertEquals((Seq(0 -> 2.0, 1 -> 5.0), 2), (z.data.toSeq, n))
    // z's indices shift by 3.
    assertEquals(Seq(0 -> 3.0, 3 -> 2.0, 4 -> 5.0), mergeVectors[Symbol](3)((new FV(Seq(0 -> 3.0)), z)).data.toSeq)
  }

  @Test def miraTraining(): Unit = {
    val (x, y) = (new FV(Seq(0 -> 1.0)), new FV(Seq(1 -> 1.0)))
    val (model, errors) = Seq(x -> Symbol("a"), y -> Symbol("b")) =+>: train(2, new mira.MIRA(1), true, 1)(LID.log)
    // Both items score a tie, so there are 2 errors, each with tau = min(1, 1 / 2) = 0.5; only the
    // second update, made at c = 1, enters u, and dividing by c = 2 halves the index-1 weights to
    // -0.25 and 0.25.
    assertEquals((Seq(0.5, -0.25), Seq(-0.5, 0.25), 2), (model.weights(0).toSeq, model.weights(1).toSeq, errors))
    val (level, _) = Seq(x -> Symbol("2.0")) =+>: train(1, new mira.MIRA(1), false, 1, true)(LID.log)
    // The error is 2, so the step is min(1, 2 / 1) = 1, w becomes 1, and the only label is
    // nearest.
    assertEquals(Seq(1.0 -> Symbol("2.0")), level.csortScores(x))
  }
}
