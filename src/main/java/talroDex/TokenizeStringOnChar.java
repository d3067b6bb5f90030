package talroDex;

import java.util.NoSuchElementException;

/**
 * A version of the java.util.StringTokenizer class that uses a single
 *  character as the delimiter, rather than a string of possible delimiter chars.
 *
 */
public class TokenizeStringOnChar {
    /**
     * Unlike StringTokenizer, runs of the delimiter count as one separator, and leading or
     * trailing delimiters yield no empty tokens. Example: ";;a;;b;" on ';' yields "a" then "b".
     */
    private int currentPosition = 0;
    private int maxPosition;
    private String str;
    private char delimiter;

/**
 * @param		str							The string to process.
 * @param		delimiterChar		The delimiter character.
 *
 */
    public TokenizeStringOnChar(String str, char delimiterChar) {
        this.str = str;
        maxPosition = str.length();
        this.delimiter = delimiterChar;
    }

/**
 * Returns false if there isn't another token, or true otherwise.
 *
 */
    public boolean hasMoreTokens() {
        // Skipping delimiters here advances the shared position; nextToken and countTokens then
        // see the same start.
        while ((currentPosition < maxPosition) && (str.charAt(currentPosition) == delimiter)) {
            currentPosition++;
        }
        // now currentPosition is not a delimiterChar (or past maxPosition)
        if (currentPosition >= maxPosition) return false;
        return true;
    }

/**
 * Returns a string which is the next token.
 * If there are no more tokens, it throws NoSuchElementException.
 *
 */
    public String nextToken() {
        // Skip leading delimiters.

        while ((currentPosition < maxPosition) && (str.charAt(currentPosition) == delimiter)) {
            currentPosition++;
        }

        // Reached on an empty string or one holding only delimiters.
        if (currentPosition >= maxPosition) throw new NoSuchElementException();

        int start = currentPosition;

        //Skip non-delimiters.
        while ((currentPosition < maxPosition) && (str.charAt(currentPosition) != delimiter)) {
            currentPosition++;
        }
        return str.substring(start, currentPosition);
    }

/**
 * Returns the number of tokens.
 *
 */
    public int countTokens() {
        // Counts on a local copy of the position, so the tokens already returned are excluded and
        // the tokenizer state is unchanged.
        int tokenCount = 0;
        int startPosition = currentPosition;
        while (startPosition < maxPosition) { //until end of string...
            while ((startPosition < maxPosition) && (str.charAt(startPosition) == delimiter))
                startPosition++;
            // if we ran to the end after skipping delimiters, quit
            if (startPosition >= maxPosition) break;
            // else we are in a token, so skip over it
            while ((startPosition < maxPosition) && (str.charAt(startPosition) != delimiter))
                startPosition++;
            tokenCount++;
        } //endwhile
        return tokenCount;
    }
}
