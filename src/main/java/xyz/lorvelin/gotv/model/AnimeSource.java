package xyz.lorvelin.gotv.model;

/** The sites titles come from. */
public enum AnimeSource {
    ANIMEHAY("AH"),
    SITE_123MOVIES("123"),
    SITE_5MOVIES("5M"),
    THEMOVIEDB("TMDB");

    private final String animeSourceCode;

    AnimeSource(String animeSourceCode) {
        this.animeSourceCode = animeSourceCode;
    }

    /** Short code shown in link labels, e.g. "[TMDB][ST]". */
    public String getAnimeSourceCode() {
        return animeSourceCode;
    }
}
