/*
 * TextView that finds web addresses in any text it is given and wraps each one in a span that
 * opens the address in an in-app web page view. setText scans with the platform web URL pattern
 * and collects matches through addLinks, which normalises each address with applySchemePrefix. It
 * then sets the spans and switches to LinkMovementMethod only when links were found.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.fenbedex.talkmoment.TalkUiManager;
import unnamed.WebPageView2;

/**
 *  自动识别网址的TextView
 */
public class WaAutoLinkTextView extends TextView
{
    class LinkMatch
    {
        String url;
        int start;
        int end;
    }

    public static final Linkify.MatchFilter notEmailFilter = new Linkify.MatchFilter()
    {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, int end)
        {
            if (start == 0)
            {
                return true;
            }
            else
            {
                return s.charAt(start - 1) != '@';
            }
        }
    };

    /**
     * Captured at construction so that text without links goes back to the original movement
     * method.
     */
    private MovementMethod defaultMovementMethod;

    public WaAutoLinkTextView(Context context)
    {
        super(context);
        defaultMovementMethod = this.getMovementMethod();
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        Spannable s = Spannable.Factory.getInstance().newSpannable(text);

        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        ArrayList<LinkMatch> links = new ArrayList<LinkMatch>();
        Pattern webPattern = null;
        try
        {
            // Uses AUTOLINK_WEB_URL when the platform exposes it as a public field; otherwise the
            // lookup fails quietly and WEB_URL is used instead.
            Field f = Patterns.class.getField("AUTOLINK_WEB_URL");
            webPattern = (Pattern) f.get(null);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (NoSuchFieldException e)
        {
        }
        if (webPattern == null)
        {
            webPattern = Patterns.WEB_URL;
        }

        addLinks(links, s, webPattern, new String[]{"http://", "https://", "rtsp://"}, notEmailFilter, null);

        if (links.size() > 0)
        {
            // LinkMovementMethod is needed for the spans to receive taps.
            this.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            this.setMovementMethod(defaultMovementMethod);
        }
        for (LinkMatch link : links)
        {
            s.setSpan(new AutolinkSpan(link.url), link.start, link.end, Spannable.SPAN_POINT_MARK);
        }
        super.setText(s, BufferType.SPANNABLE);
    }

    /**
     * Adds each match that the filter accepts, keeping the raw start and end for the span together
     * with the normalised URL.
     */
    private final void addLinks(ArrayList<LinkMatch> links, Spannable s, Pattern p, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter)
    {
        final Matcher m = p.matcher(s);

        while (m.find())
        {
            int start = m.start();
            int end = m.end();
            if (matchFilter != null)
            {
                boolean allowed = matchFilter.acceptMatch(s, start, end);
                if (!allowed)
                {
                    continue;
                }
            }
            LinkMatch link = new LinkMatch();
            link.url = applySchemePrefix(m.group(0), schemes, m, transformFilter);
            link.start = start;
            link.end = end;
            links.add(link);
        }
    }


    private static final String applySchemePrefix(String url, final String[] schemes, Matcher matcher, Linkify.TransformFilter transformFilter)
    {
        if (transformFilter != null)
        {
            url = transformFilter.transformUrl(matcher, url);
        }
        boolean hasPrefix = false;

        for (int i = 0; i < schemes.length; i++)
        {
            if (url.regionMatches(true, 0, schemes[i], 0,
                    schemes[i].length()))
            {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, schemes[i], 0,
                        schemes[i].length()))
                {
                    url = schemes[i] + url.substring(schemes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix && schemes.length > 0)
        {
            url = schemes[0] + url;
        }

        return url;
    }

    /**
     * 拦截URLSpan的点击事件
     */
    public class AutolinkSpan extends URLSpan
    {

        public AutolinkSpan(String url)
        {
            super(url);
        }

        @Override
        public void onClick(View widget)
        {
            // Instead of the default URLSpan behaviour, the link opens in a new WebPageView2 shown
            // through TalkUiManager.
            WebPageView2 pageView2 = new WebPageView2(getContext());
            pageView2.loadUrl(getURL());
            TalkUiManager.getInstance().showView(pageView2);
        }
    }
}
