package text

import scala.util.matching.Regex

/** Runs of white space, Unicode spaces included. */
val defaultSpace = """[\s\p{Z}\u0085\u200B\uFEFF]+"""

def cleanSpace(space: String = defaultSpace): String => String = _.replaceAll(space, " ").trim

/** A trailing period, comma or bracket stays outside the URL. */
def normalizeURLs(t: String): String => String =
  _.replaceAll("""\b(?:(?:https?|ftp)://|www\.)\S+?(?=[.,;:!?)\]"']*(?:\s|$))""", Regex.quoteReplacement(t))

def normalizeCurrency(t: String): String => String =
  _.replaceAll("""[$€£¥]\s?\d+(?:,\d{3})*(?:\.\d+)?|\b\d+(?:,\d{3})*(?:\.\d+)?\s?(?:USD|EUR|GBP|dollars?|euros?|pounds?|cents?)\b""",
    Regex.quoteReplacement(t))

def normalizeDate(t: String): String => String =
  _.replaceAll("""\b(?:\d{1,2}[/.-]\d{1,2}[/.-]\d{2,4}|\d{4}-\d{1,2}-\d{1,2}|(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*\.?\s+\d{1,2}(?:st|nd|rd|th)?(?:,?\s+\d{4})?)\b""",
    Regex.quoteReplacement(t))

def normalizeNumbers(t: String): String => String = _.replaceAll("""\b\d+(?:[.,]\d+)*\b""", Regex.quoteReplacement(t))

/** Initialisms such as U.S. and titles such as Mr. lose their periods. */
def normalizeAbbrs(s: String): String =
  """\b(?:[A-Za-z]\.){2,}|\b(?:Mr|Mrs|Ms|Dr|Prof|St|Jr|Sr|Mt|vs|etc|Inc|Ltd|Co|Gen|Gov|Sen|Rep)\.""".r
    .replaceAllIn(s, m => Regex.quoteReplacement(m.matched.replace(".", "")))

def normalizePunct(s: String): String =
  s.replaceAll("[‘’‚‛′]", "'").replaceAll("[“”„‟″«»]", "\"").replaceAll("[‐‑‒–—―]", "-").replace("…", "...")

def lowerCase(s: String): String = s.toLowerCase

/** "didn't" becomes "did n't", "we're" "we 're". */
def decontract(): String => String =
  _.replaceAll("""(?i)(\w)(n't)\b""", "$1 $2").replaceAll("""(?i)(\w)('s|'re|'ve|'ll|'d|'m)\b""", "$1 $2")

def tokensFromLines(tok: String => Seq[String]): Seq[String] => Seq[String] = _.flatMap(tok)

def charTokenizer(s: String): Seq[Char] = s.toSeq

def wordTokenizer(): String => Seq[String] = _.split("""\s+""").toSeq.filter(_.nonEmpty)

/** Every n-gram for n from min to max, shorter ones first: (1, 2) on a b c gives a, b, c, a-b, b-c. */
def ngrams2[T](min: Int, max: Int, sep: String): Seq[T] => Seq[Symbol] = toks =>
  for (n <- min to max; i <- 0 to toks.length - n) yield Symbol(toks.slice(i, i + n).mkString(sep))
