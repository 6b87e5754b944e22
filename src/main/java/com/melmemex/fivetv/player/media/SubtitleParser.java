/*
 * Turns a subtitle string with simple italic, bold and underline tags into one ExoPlayer cue whose
 * text carries matching spans. parse moves a shared cursor through the input, using matchTag and
 * consumeTag to recognise and skip tags. Every other character is copied into a plain result, and
 * the start and end offsets of each styled run in that result are recorded. Italic and bold share
 * one run slot whose type switches among italic, bold and bold-italic, while underline is tracked
 * on its own. The recorded runs are then applied as spans to the stripped text.
 */
package com.melmemex.fivetv.player.media;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleParser {
    /**
     * This read offset is instance state, so parse calls on the same object must not overlap.
     */
    private int position = 0;

    /**
     * A styled range in the stripped output with an exclusive end. Type 1 is italic, 2 bold, 3
     * bold-italic and 4 underline; end is -1 while the run is still open.
     */
    private class StyleRun {
        public int type;
        public int start;
        public int end;
        public StyleRun(int t, int s, int e) {
            type = t;
            start = s;
            end = e;
        }
    }

    /**
     * Matches the tag exactly and case-sensitively at position, and advances past it only on a
     * match; a tag that would run past the end fails, so a trailing "<i" stays as text.
     */
    private boolean consumeTag(String tag, StringBuilder builder) {
        boolean ok = true;
        if (position + tag.length() > builder.length()) {
            ok = false;
        } else {
            for (int i = 0; i < tag.length(); i++)
                if (tag.charAt(i) != builder.charAt(position + i)) {
                    ok = false;
                    break;
                }
        } if (ok) {
            position += tag.length();
            return true;
        } else
            return false;
    } // consumeTag

    //提取标签
    private int matchTag(StringBuilder builder, int type) {
        // Returns 1 for an opening tag, 2 for a closing tag and 0 for neither; type 1 checks i, 2
        // checks b, 4 checks u, and any other type gives 0.
        switch (type) {
            case 1:  // <i>
                if (consumeTag("<i>", builder))
                    return 1;
                if (consumeTag("</i>", builder))
                    return 2;
                break;
            case 2:  // <b>
                if (consumeTag("<b>", builder))
                    return 1;
                if (consumeTag("</b>", builder))
                    return 2;
                break;
            case 4:  // <u>
                if (consumeTag("<u>", builder))
                    return 1;
                if (consumeTag("</u>", builder))
                    return 2;
                break;
        }

        return 0;
    } // matchTag

    //字幕解析。标签有斜体、加粗、下划线。
    public List<Cue> parse(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        StringBuilder builder = new StringBuilder(text);
        List<StyleRun> styleRuns = new ArrayList<StyleRun>(); //样式列表
        // The reset is needed because position keeps its value from the previous call.
        position = 0; //现在分析位置

        StringBuilder result = new StringBuilder(builder.length()); //结果
        StyleRun fontRun = null; //斜体或加粗（两者同时为粗斜体）
        StyleRun underlineRun = null; //下划线

        int len = builder.length();
        // At each position the italic, bold and underline tags are tried in that order; if none
        // matches, one character is copied, so unknown tags such as <font> remain in the text.
        while (position < len) {
            int tagStatus = matchTag(builder, 1); //提取标签类型
            if (tagStatus == 1) { //标签开始
                // An <i> while bold is open closes the bold run and opens a bold-italic one at the
                // same offset; an <i> while italic or bold-italic is already open is ignored, so
                // nesting isn't counted.
                if (fontRun == null) {
                    fontRun = new StyleRun(1, result.length(), -1);
                } else if (fontRun.type == 2) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = new StyleRun(3, result.length(), -1);
                }
                continue;
            }
            if (tagStatus == 2) {
                if (fontRun == null)
                    continue;
                // Closing italic inside bold-italic returns to plain bold. For "<b>a<i>b</i>c</b>"
                // the text becomes "abc", with bold 0..1, bold-italic 1..2 and bold 2..3.
                if (fontRun.type == 3) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = new StyleRun(2, result.length(), -1);
                } else if (fontRun.type == 1) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = null;
                }
                continue;
            }

            //提取加粗
            tagStatus = matchTag(builder, 2);
            // Mirrors the italic handling with the roles swapped: <b> over italic starts
            // bold-italic, and </b> out of bold-italic returns to italic.
            if (tagStatus == 1) {
                if (fontRun == null) {
                    fontRun = new StyleRun(2, result.length(), -1);
                } else if (fontRun.type == 1) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = new StyleRun(3, result.length(), -1);
                }
                continue;
            }
            if (tagStatus == 2) {
                if (fontRun == null)
                    continue;
                if (fontRun.type == 3) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = new StyleRun(1, result.length(), -1);
                } else if (fontRun.type == 2) {
                    fontRun.end = result.length();
                    styleRuns.add(fontRun);
                    fontRun = null;
                }
                continue;
            }

            //提取下划线
            tagStatus = matchTag(builder, 4);
            if (tagStatus == 1) { //标签开始
                // A second <u> before </u> is ignored, so the underline keeps its first start.
                if (underlineRun == null)
                    underlineRun = new StyleRun(4, result.length(), -1);
                continue;
            }
            if (tagStatus == 2) { //标签关闭
                if (underlineRun != null) { //不为空
                    underlineRun.end = result.length(); //获取下划线在结果中的结束位置
                    styleRuns.add(underlineRun); //样式加下划线
                    underlineRun = null; //下划线设为空
                }
                continue;
            }

            //增加字幕文字
            result.append(builder.charAt(position));
            position ++;
        } // while

        // Input made only of tags yields null, just as empty input does.
        if (TextUtils.isEmpty(result))
            return null;

        //结果拼接
        SpannableStringBuilder spannedResult = new SpannableStringBuilder(result);
        // Runs still open at the end of the input never reached styleRuns, so an unclosed tag
        // gives no span.
        for (StyleRun run : styleRuns) {
            if (run.start < 0 || run.end < 0)
                continue;
            if (run.start > run.end)
                continue;

            // Italic gets its span here; cs stays null for type 1, so the continue below prevents
            // a second span.
            if (run.type == 1) {
                spannedResult.setSpan(new StyleSpan(Typeface.ITALIC), run.start, run.end,
                        0);
            }

            CharacterStyle cs = null;
            if (run.type == 2)
                cs = new StyleSpan(Typeface.BOLD);
            else if (run.type == 3)
                cs = new StyleSpan(Typeface.BOLD_ITALIC);
            else if (run.type == 4)
                cs = new UnderlineSpan();
            if (cs == null)
                continue;
            spannedResult.setSpan(cs, run.start, run.end, 0);
        }

        //结果列表增加字幕
        List<Cue> resultList = new ArrayList<Cue>(1);
        // The cue holds only the styled text, and every non-null result is a one-element list.
        Cue cue = new Cue(spannedResult);
        resultList.add(cue);

        return resultList;
    } // parse

}
