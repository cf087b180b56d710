/*
 * Stand-in for the post-recognition text normalizer of the ASR library, which no registry serves:
 * trims the text, joins runs of white space and drops the sentence punctuation at its end.
 */
package asr;

public class PostTextNormalizer {

    public static String process(String text, String mode) {
        return text.trim().replaceAll("\\s+", " ").replaceAll("[。.！!？?，,]+$", "");
    }
}
