package com.ralnora.lockmeout.services;

class ResumeTapFlagTask implements Runnable {

    private final ResumeTapTask tapTask;

    ResumeTapFlagTask(ResumeTapTask tapTask) {
        this.tapTask = tapTask;
    }

    @Override
    public void run() {
        // Cleared before the check, so it is false on both branches.
        tapTask.step.service.accessibilityMenuDetected = false;
        if (tapTask.step.service.wasNavigateAwayFromProtectedSettingInterrupted2(true, tapTask.step.ignoreLock, tapTask.step.checkSettings, false, tapTask.step.skipCheck, false, false)) {
            tapTask.step.service.retryNavigateAwayFromProtectedSettings2(tapTask.step.stepOne, tapTask.step.stepTwo, tapTask.step.stepThree, tapTask.step.stepFour, tapTask.step.stepFive, tapTask.step.stepSix, tapTask.step.stepSeven, tapTask.step.stepEight, tapTask.step.stepNine, tapTask.step.checkSettings, tapTask.step.ignoreLock, tapTask.step.skipCheck);
        } else {
            tapTask.step.service.navigateAwayFromSettings(-1, true, 0, tapTask.step.stepOne, tapTask.step.stepTwo, tapTask.step.stepThree, tapTask.step.stepFour, tapTask.step.stepFive, tapTask.step.stepSix, tapTask.step.stepSeven, tapTask.step.stepEight, false, tapTask.step.stepNine, tapTask.step.checkSettings, tapTask.step.ignoreLock, false);
        }
    }

}
