package com.seltatra.gaia.remote;

/**
 * A snapshot of an install: its stage and its overall progress (0..1).
 */
public class GInstallProgress {
    private final String pkgName;
    private final int stage;
    private final float progress;
    private final float stageMaxProgress;
    private final long stageTotalTimeMillis;
    private final boolean proceedEnd;

    public GInstallProgress(String pkgName, int stage, float progress, float stageMaxProgress,
                            long stageTotalTimeMillis, boolean proceedEnd) {
        this.pkgName = pkgName;
        this.stage = stage;
        this.progress = progress;
        this.stageMaxProgress = stageMaxProgress;
        this.stageTotalTimeMillis = stageTotalTimeMillis;
        this.proceedEnd = proceedEnd;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getStage() {
        return stage;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * The overall progress at the end of this stage.
     */
    public float getStageMaxProgress() {
        return stageMaxProgress;
    }

    /**
     * The expected length of a stage whose progress cannot be measured, else 0.
     */
    public long getStageTotalTimeMillis() {
        return stageTotalTimeMillis;
    }

    public boolean isProceedEnd() {
        return proceedEnd;
    }
}
