package kd.epm.emr.formplugin.rules.base;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.ChineseUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.PairList;

public class BizRuleScriptAnalyzer {

    private String script;

    private static final Set<Character> leftBraket = ImmutableSet.of('[', '{', '(');

    private static final Set<Character> rightBraket = ImmutableSet.of(']', '}', ')');

    private static final Set<Character> quotationMark = ImmutableSet.of('"', '\'');

    private static final Set<Character> transMark = ImmutableSet.of('\\');

    /**
     * Maps each bracket both ways, so a closer such as ')' can be reported together with the
     * opener '(' it needs.
     */
    private static final Map<Character, Character> braketMap = new HashMap<>(8);

    static {
        braketMap.put('[', ']');
        braketMap.put(']', '[');
        braketMap.put('(', ')');
        braketMap.put(')', '(');
        braketMap.put('{', '}');
        braketMap.put('}', '{');
    }

    public BizRuleScriptAnalyzer(String script) {
        this.script = script;
    }

    public String checkValidate() {

        if (script == null || script.trim().length() == 0) {
            // Null, empty and whitespace-only scripts count as valid.
            return "";
        }

        PairList<String, Integer> lines = parseValidateLine();

        // A script made only of comments and blank lines leaves nothing to check and is also
        // valid.
        if (lines.size() == 0) {
            return "";
        }

        StringBuilder msg = new StringBuilder();

        checkChinessPunctuation(msg, lines);

        checkBraket(msg, lines);


        return msg.toString();
    }

    public void checkBraket(final StringBuilder msg, PairList<String, Integer> lines) {
        char[] chars;
        int size;
        // Each stack entry keeps the character together with its source line number, so unclosed
        // symbols can be reported at the line where they were opened.
        Stack<Pair<Character, Integer>> braket = new Stack<>();
        Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();

        l1:
        for (Pair<String, Integer> l : lines.toList()) {
            chars = l.p1.toCharArray();
            size = chars.length;

            for (int i = 0; i < size; i++) {
                // Outside a quote, a backslash skips itself and the next character, so an escaped
                // bracket is not counted.
                if (transMark.contains(chars[i]) && quotationMarkStack.isEmpty()) {
                    i++;
                    continue;
                }
                // This branch takes every character that is not a quote, plus any quote preceded
                // by a backslash; both are treated as ordinary text.
                if (!quotationMark.contains(chars[i]) || !(i==0 || (i > 0 && chars[i-1] != '\\'))) {
                    // Inside a quoted string, brackets are text and are not counted.
                    if (!quotationMarkStack.isEmpty()) {
                        continue;
                    }
                    if (leftBraket.contains(chars[i])) {
                        braket.push(Pair.onePair(chars[i], l.p2));
                    } else if (rightBraket.contains(chars[i])) {
                        // A closer with nothing open is reported and scanning stops at once;
                        // clearing the stack keeps the final loop from adding a second report for
                        // the same problem.
                        if (braket.isEmpty()) {
                            nextLine(msg);
                            msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
                            braket.clear();
                            break l1;
                        }

                        Pair<Character, Integer> p = braket.pop();
                        // Pairing is by nesting: in "([)]" the ')' meets an open '[' and the scan
                        // stops there with an error.
                        if (braketMap.get(p.p1).charValue() != chars[i]) {
                            nextLine(msg);
                            msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
                            braket.clear();
                            break l1;
                        }
                    }
                    continue;
                }

                if (quotationMarkStack.isEmpty()) {
                    quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
                } else if (quotationMarkStack.lastElement().p1.equals(chars[i])) {
                    quotationMarkStack.pop();
                } else {
                    char lastElement = quotationMarkStack.lastElement().p1.charValue();
                    // A different quote kind inside an open string, such as the apostrophe in
                    // "it's", is left as text and does not open a new string.
                    if ((lastElement != '"' || chars[i] != '\'') && (lastElement != '\'' || chars[i] != '"')) {
                        nextLine(msg);
                        msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], chars[i]));
                        braket.clear();
                        break l1;
                    }
                }
            }
        }

        if (!braket.isEmpty()) {
            // Reaching this point with items still on the stack means openers were never closed;
            // each one gets its own message.
            braket.forEach(l -> {
                nextLine(msg);
                msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common", new Object[0]), l.p2, l.p1, braketMap.get(l.p1)));
            });
        }
        if (!quotationMarkStack.isEmpty()) {
            quotationMarkStack.forEach(l -> {
                nextLine(msg);
                msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common", new Object[0]), l.p2, l.p1, l.p1));
            });
        }

    }

    private void nextLine(StringBuilder msg) {
        // Adds a separator only between messages, so the result never starts with a blank line.
        if (msg.length() > 0) {
            msg.append("\n");
        }
    }

    private void checkChinessPunctuation(final StringBuilder msg, PairList<String, Integer> lines) {
        StringBuilder lineMsg = new StringBuilder();
        // The quote stack lives outside the per-line loop, so a string opened on one line hides
        // punctuation on following lines until it closes.
        Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();
        lines.forEach(l -> {
            lineMsg.setLength(0);
            char[] chars = l.p1.toCharArray();
            int size = chars.length;
            for (int i = 0; i < size; i++) {
                if (quotationMark.contains(chars[i])) {
                    if (quotationMarkStack.isEmpty()) {
                        quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
                    } else if (quotationMarkStack.lastElement().p1.equals(chars[i])) {
                        quotationMarkStack.pop();
                    }
                } else if (quotationMarkStack.isEmpty() && ChineseUtil.isChinesePunctuation(chars[i])) {
                    lineMsg.append(String.format(ResManager.loadKDString("第%1$d字符%2$s为全角字符;", "BizRuleScriptAnalyzer_1", "fi-bcm-common", new Object[0]), Integer.valueOf(i + 1), chars[i]));
                }
            }

            if (lineMsg.length() > 0) {
                nextLine(msg);
                msg.append(String.format(ResManager.loadKDString("第%1$d行%2$s", "BizRuleScriptAnalyzer_2", "fi-bcm-common", new Object[0]), l.p2, lineMsg));
            }
        });
    }

    /**
     * Strips line and block comments from the script and returns the non-blank lines with their line numbers.
     */
    private PairList<String, Integer> parseValidateLine() {
        StringBuilder line = new StringBuilder();
        // The counter rises on every newline, including lines that are later dropped, so reported
        // line numbers match the raw script.
        int lineNumber = 1;
        char preChar = ' ';
        boolean isLineAnnotationSign = false;
        boolean isValidateChar = false;
        char quoteChar = 0;

        PairList<String, Integer> plist = new PairList<>();
        Stack<String> areaAnnotationStack = new Stack<>();

        for (char c : script.toCharArray()) {
            isValidateChar = false;
            if (c == '\n') {
                isLineAnnotationSign = false;
                String temp = line.toString().trim();
                // Lines that are empty after trimming are dropped; trimming also removes a lone
                // carriage return.
                if (temp.length() > 0 && !"\r".equals(temp)) {
                    plist.addPair(line.toString(), lineNumber);
                }
                lineNumber++;
                line.setLength(0);

            } else if ('/' == preChar && c == '*' && !isLineAnnotationSign) {
                areaAnnotationStack.push("left");
                if (line.length() > 0) {
                    line.deleteCharAt(line.length() - 1);
                }
            } else if (c == '/' && preChar == '/' && quoteChar == 0 && !isAreaAnnotationSign(areaAnnotationStack)) {
                if (line.length() > 0) {
                    line.deleteCharAt(line.length() - 1);
                }
                isLineAnnotationSign = true;
            } else if (preChar == '*' && c == '/' && isAreaAnnotationSign(areaAnnotationStack)) {
                areaAnnotationStack.pop();
            } else {
                if (!isAreaAnnotationSign(areaAnnotationStack) && !isLineAnnotationSign) {
                    isValidateChar = true;
                }
            }

            if (isValidateChar) {
                line.append(c);
                // Tracks the open quote kind so the line-comment check above can ignore slashes
                // inside strings; a quote after a backslash does not toggle it.
                if (quotationMark.contains(c) && preChar != '\\') {
                    if (quoteChar == 0) {
                        quoteChar = c;
                    } else if (quoteChar == c) {
                        quoteChar = 0;
                    }
                }
            }
            preChar = c;

        }
        // Keeps the last line when the script does not end with a newline.
        if (line.length() > 0) {
            plist.addPair(line.toString(), lineNumber);
        }

        return plist;
    }

    private boolean isAreaAnnotationSign(Stack<String> areaAnnotationStack) {
        return (!areaAnnotationStack.isEmpty() && areaAnnotationStack.peek().equals("left"));
    }
}
