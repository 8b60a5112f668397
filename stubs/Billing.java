// Stand-in for the billing service, which is not rebuilt here: it holds only the forum code that BbsPageView reads.
public final class Billing {
    public static String forumCode = "1";
}
