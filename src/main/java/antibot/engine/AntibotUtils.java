/*
 * Throttles request bursts and gates them behind a captcha, keeping per-session state in
 * HttpSession attributes and per-IP state in a ServletContext map. Each check appends the current
 * time to a list capped at openedCount+1 entries, so the oldest entry marks the visit openedCount
 * visits ago. A burst is detected when that entry is less than openedTime old. The session path
 * then stores a generated captcha map that isCorrect checks, and isOverCount reads the
 * wrong-answer counter isCorrect keeps.
 */
package antibot.engine;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * store some utils method
 */
public class AntibotUtils {
    /**
     * isOverOpened
     * @param session )
     * @return boolean
     * @throws SQLException sql exception
     */
    public static boolean isOverOpened(
            HttpSession session,
            CaptchaGenerator captchaGenerator) throws SQLException
    {
        return isOverOpened(
                session,
                captchaGenerator,
                Config.overOpenedCount,
                Config.overOpenedTime);
    }

    /**
     * @param session   HttpSession
     * @param captchaGenerator CaptchaGenerator
     * @param openedCount int
     * @param openedTime long
     * @return boolean
     * @throws SQLException sql exception
     */
    public static boolean isOverOpened(
            HttpSession session,
            CaptchaGenerator captchaGenerator,
            int openedCount,
            long openedTime) throws SQLException
    {
        // The timestamp list lives in the session, so each session is counted on its own; it is
        // created on the first visit.
        Vector openlist = (Vector) session.getAttribute("antibot.openlist");
        if (openlist == null) {
            openlist = new Vector();
            session.setAttribute("antibot.openlist", openlist);
        }

        // Trimming after the add keeps at most openedCount+1 timestamps. Example: with openedCount
        // 3 and openedTime 10000 ms, the fourth visit leaves four entries and the check below
        // compares the oldest against ten seconds ago.
        openlist.add(new Long(System.currentTimeMillis()));
        if (openlist.size() > openedCount + 1) {
            openlist.remove(0);
        }

        // A pending captcha keeps the session blocked whatever the timing; only a correct answer
        // in isCorrect removes it.
        if (session.getAttribute("antibot.captcha") != null){
            return true;
        }

        // Blocks when more than openedCount timestamps are stored and the oldest is within
        // openedTime of now, meaning openedCount+1 visits fell inside the window.
        if (openlist.size() > openedCount && ((
                Long) openlist.firstElement()).longValue() + openedTime > System.currentTimeMillis()
            ) {
            if (session.getAttribute("antibot.captcha") == null) {
                Map captcha = captchaGenerator.getCaptcha();
                session.setAttribute("antibot.captcha", captcha);
            }
            return true;
        }

        return false;
    }

    /**
     * Time of the last sweep of the context map; shared by all callers and guarded by the class
     * lock of the synchronized method.
     */
    private static long refreshTime = 0;

    /**
     * isOverOpened
     * @param servletContext )
     * @param ip String
     * @return boolean
     * @throws SQLException sql exception
     */
    public static boolean isOverOpened(
            ServletContext servletContext,
            String ip
            ) throws SQLException
    {
        return isOverOpened(
                servletContext,
                ip,
                Config.overOpenedCount,
                Config.overOpenedTime);
    }

    /**
     * Synchronized, because every request of the application shares the context map and its sweep.
     * @param servletContext ServletContext
     * @param ip ip
     * @param openedCount int
     * @param openedTime long
     * @return boolean
     * @throws SQLException sql exception
     */
    public static synchronized boolean isOverOpened(
            ServletContext servletContext,
            String ip,
            int openedCount,
            long openedTime
            ) throws SQLException
    {
        // 10秒に一度、openlistが10分以上更新されていないなら削除
        if (refreshTime + 10000 < System.currentTimeMillis()) {
            // Sweep: an IP's list is dropped when its newest (last) timestamp is more than ten
            // minutes old or when it is empty; removal goes through the iterator so the key set
            // can change while iterating.
            HashMap map = (HashMap) servletContext.getAttribute("antibot.openlist");
            if (map != null) {
                for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                    String name = (String) i.next();
                    Vector openlist = (Vector) map.get(name);
                    if (!openlist.isEmpty()) {
                        Long t = (Long) openlist.get(openlist.size() - 1);
                        if (t.longValue() < System.currentTimeMillis() - (10 * 60 * 1000)) {
                            i.remove();
                        }
                    }else{
                        // ベクタが空の場合はリストごと削除
                        i.remove();
                    }
                }
            }
            // Stamped even when no map exists yet, so the next sweep waits another ten seconds.
            refreshTime = System.currentTimeMillis();
        }

        // Created lazily, keyed by the ip string and shared by every request of the application.
        HashMap map = (HashMap) servletContext.getAttribute("antibot.openlist");
        if (map == null) {
            map = new HashMap();
            servletContext.setAttribute("antibot.openlist", map);
        }

        Vector openlist = (Vector) map.get(ip);
        if (openlist == null) {
            openlist = new Vector();
            map.put(ip, openlist);
        }

        // Same capped window as the session variant, but no captcha is stored; the caller only
        // gets the verdict.
        openlist.add(new Long(System.currentTimeMillis()));
        if (openlist.size() > openedCount + 1) {
            openlist.remove(0);
        }

        if (openlist.size() > openedCount && ((
                Long) openlist.firstElement()).longValue() + openedTime > System.currentTimeMillis()
            ) {
            return true;
        }

        return false;
    }

    /**
     * isCorrect
     * @param session )
     * @param captchaGenerator CaptchaGenerator
     * @param captcha String
     * @return boolean
     * @throws SQLException sql exception
     */
    public static boolean isCorrect(
            HttpSession session,
            CaptchaGenerator captchaGenerator,
            String captcha) throws SQLException
    {
        return isCorrect(
                session,
                captchaGenerator,
                captcha,
                Config.correctCount);
    }

    /**
     * isCorrect
     * @param session HttpSession
     * @param captchaGenerator CaptchaGenerator
     * @param captcha String
     * @param correctCount int
     * @return boolean
     * @throws SQLException sql exception
     */
    public static boolean isCorrect(
            HttpSession session,
            CaptchaGenerator captchaGenerator,
            String captcha,
            int correctCount) throws SQLException
    {
        // Without a submitted answer or a pending captcha, the call returns false and no wrong
        // answer is counted.
        Map map = (Map) session.getAttribute("antibot.captcha");
        if (captcha != null && map != null){
            // The expected answer is the map's "response" entry, matched exactly by String.equals.
            // Success clears the timestamps, captcha and counter so the session starts fresh.
            if (captcha.equals(map.get("response"))) {
                // 正解
                session.removeAttribute("antibot.openlist");
                session.removeAttribute("antibot.captcha");
                session.removeAttribute("antibot.responseCount");
                return true;
            }else{
                // The counter is incremented, but the test below uses the old value. With
                // correctCount 3, wrong answers 1 and 4 (old values 0 and 3) replace the captcha,
                // while 2 and 3 keep it. A correctCount of zero makes the remainder throw
                // ArithmeticException.
                Integer integer = (Integer)session.getAttribute("antibot.responseCount");
                if (integer == null) {
                    integer = new Integer(0);
                }
                session.setAttribute("antibot.responseCount", new Integer(integer.intValue() + 1));
                if(integer.intValue() % correctCount == 0){
                    // 初回の誤答から数えてcorrectCount回ごとに新しい問題を出す
                    map = captchaGenerator.getCaptcha();
                    session.setAttribute("antibot.captcha", map);
                }
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * @param session HttpSession
     * @return boolean
     */
    public static boolean isOverCount(HttpSession session){
        return isOverCount(session, Config.correctCount);
    }

    /**
     * @param session HttpSession
     * @param correctCount correctCount
     * @return boolean
     */
    public static boolean isOverCount(HttpSession session, int correctCount){
        // A missing counter means no wrong answer yet and gives false.
        Integer integer = (Integer) session
                .getAttribute("antibot.responseCount");
        if(integer == null) return false;
        // Strictly greater: with correctCount 3 this turns true only after the fourth wrong
        // answer.
        if(integer.intValue() > correctCount){
            return true;
        } else {
            return false;
        }
    }
}
