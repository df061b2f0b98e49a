/*
 * Runs whole jobs through main with temporary files and test resources, then checks the written
 * scores and the reloaded models. Options live in vars of the program objects, which every test
 * shares, so start puts them back to their defaults after each run.
 */
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._

/** Each job once, through `main` as a user starts it. */
class JobsTest {
  def resource(name: String) = getClass.getResource("/" + name).getPath
  /**
   * Each call makes a fresh directory, so no two runs share a file.
   */
  def tmp(name: String) = Files.createTempDirectory("job").resolve(name).toString
  /** Runs main with args, then puts every option back to its default. */
  def start(program: InternalPipeRunner[?], args: String*) =
    // Each default goes back through its Arg's own reader as text.
    try program.main(args.toArray) finally for (p <- program.config.sections.values; a <- p.values) a.set(a.default.toString)

  @Test def lidTrainsSavesScoresAndReloads(): Unit = {
    val (model, scores, again) = (tmp("lid.mod"), tmp("lid.scores"), tmp("again.scores"))
    start(LID, "--all", resource("lid.txt"), "--model", model, "--scores", scores)
    val lines = FileLines(scores)
    assertEquals(6, lines.length)
    // Every score line must begin with the first two characters of the text after " ::: ".
    assertTrue(lines.forall(l => l.startsWith(l.split(" ::: ")(1).take(2))))
    val lid = LID.getClassifier(model)
    for ((text, lang) <- Seq("the dog is in the garden" -> "en", "der hund ist im garten" -> "de", "le chien est dans le jardin" -> "fr"))
      assertEquals(lang, lid.classify(text).head._2.name)
    start(LID, "--model", model, "--test", resource("lid.txt"), "--scores", again)
    // Scoring again with the reloaded model must reproduce each line of the first run.
    assertTrue(lines.forall(FileLines(again).contains))
  }

  @Test def lidRejectsALineWithoutTab(): Unit = {
    val bad = tmp("bad.txt")
    withPrint(bad)(_.print("en\tgood line\nno tab here\n"))
    // The Fatal message must name the line without a tab.
    val e = assertThrows(classOf[Fatal], () => LID.labelledFileInput(bad))
    assertTrue(e.getMessage.contains("no tab here"))
  }

  @Test def ilrRegressesEasyBelowHard(): Unit = {
    val model = tmp("ilr.mod")
    start(ILR, "--all", resource("ilr"), "--model", model)
    val ilr = ILR.getClassifier(model)
    assertTrue(ilr.regress(Seq("We see a cat.", "It is red.")) <
      ilr.regress(Seq("Parliamentary deliberations concerning administrative decentralization remained inconclusive.")))
  }

  @Test def ilrClassifiesTestFolder(): Unit = {
    val scores = tmp("ilr.scores")
    start(ILR, "--regress", "false", "--train", resource("ilr"), "--test", resource("ilr"), "--scores", scores)
    val lines = FileLines(scores)
    assertEquals(9, lines.length)
    // The part after " ::: " must split on " -> " into exactly four pieces.
    assertTrue(lines.forall(_.split(" ::: ")(1).split(" -> ").length == 4))
  }
}
