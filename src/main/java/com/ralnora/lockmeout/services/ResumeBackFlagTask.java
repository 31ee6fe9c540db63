package com.ralnora.lockmeout.services;

class ResumeBackFlagTask implements Runnable {

    private final ResumeBackTask backTask;

    ResumeBackFlagTask(ResumeBackTask backTask) {
        this.backTask = backTask;
    }

    @Override
    public void run() {
        // Both flags are cleared before the check, whichever branch runs next.
        backTask.step.service.powerMenuDetected = false;
        backTask.step.service.quickSettingsInterrupted = false;
        // Argument order matches ResumeCheckFlagTask: ignoreLock before checkSettings here,
        // checkSettings before ignoreLock in the retry.
        if (backTask.step.service.wasNavigateAwayFromProtectedSettingInterrupted2(true, backTask.step.ignoreLock, backTask.step.checkSettings, false, backTask.step.skipCheck, false, false)) {
            backTask.step.service.retryNavigateAwayFromProtectedSettings2(backTask.step.stepOne, backTask.step.stepTwo, backTask.step.stepThree, backTask.step.stepFour, backTask.step.stepFive, backTask.step.stepSix, backTask.step.stepSeven, backTask.step.stepEight, backTask.step.stepNine, backTask.step.checkSettings, backTask.step.ignoreLock, backTask.step.skipCheck);
        } else {
            backTask.step.service.navigateAwayFromSettings(-1, true, 0, backTask.step.stepOne, backTask.step.stepTwo, backTask.step.stepThree, backTask.step.stepFour, backTask.step.stepFive, backTask.step.stepSix, backTask.step.stepSeven, backTask.step.stepEight, false, backTask.step.stepNine, backTask.step.checkSettings, backTask.step.ignoreLock, false);
        }
    }

}
