/*
 * Holds a member's score for each of five kinds (pop, energy, ugc, creative, audit) and a total,
 * each with a matching delta, all filled in through setters. Of these values, only the total is
 * read back, through getExperience.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * A member's points in a group as parsed by FansGroupManager.parseScore: the score of each kind
 * and its last change. The total is the member's experience.
 */
public class ScoreInfo {
    /**
     * The five per-kind scores are stored as given. totalScore is set on its own and not summed
     * from them here, so the caller must set it for getExperience to report anything but 0.
     */
    private int popScore;
    private int energyScore;
    private int ugcScore;
    private int creativeScore;
    private int auditScore;
    private int totalScore;

    /**
     * Each delta pairs with the score of the same kind. Any delta or score that is never set stays
     * at Java's default of 0.
     */
    private int popScoreDelta;
    private int energyScoreDelta;
    private int ugcScoreDelta;
    private int creativeScoreDelta;
    private int auditScoreDelta;
    private int totalScoreDelta;

    public void setPopScore(int popScore) {
        this.popScore = popScore;
    }

    public void setEnergyScore(int energyScore) {
        this.energyScore = energyScore;
    }

    public void setUgcScore(int ugcScore) {
        this.ugcScore = ugcScore;
    }

    public void setCreativeScore(int creativeScore) {
        this.creativeScore = creativeScore;
    }

    public void setAuditScore(int auditScore) {
        this.auditScore = auditScore;
    }

    /**
     * getExperience returns this value unchanged, so an unset total reads as 0 experience.
     */
    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setPopScoreDelta(int popScoreDelta) {
        this.popScoreDelta = popScoreDelta;
    }

    public void setEnergyScoreDelta(int energyScoreDelta) {
        this.energyScoreDelta = energyScoreDelta;
    }

    public void setUgcScoreDelta(int ugcScoreDelta) {
        this.ugcScoreDelta = ugcScoreDelta;
    }

    public void setCreativeScoreDelta(int creativeScoreDelta) {
        this.creativeScoreDelta = creativeScoreDelta;
    }

    public void setAuditScoreDelta(int auditScoreDelta) {
        this.auditScoreDelta = auditScoreDelta;
    }

    public void setTotalScoreDelta(int totalScoreDelta) {
        this.totalScoreDelta = totalScoreDelta;
    }

    /**
     * The experience shown in the group header is the total score.
     */
    public int getExperience() {
        return totalScore;
    }
}
