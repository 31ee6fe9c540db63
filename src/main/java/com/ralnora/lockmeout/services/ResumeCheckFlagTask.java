package com.ralnora.lockmeout.services;

class ResumeCheckFlagTask implements Runnable {

    private final StateMachineStep step;

    ResumeCheckFlagTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Cleared first, so the flag is false for both the check and the resumed navigation.
        step.service.notificationShadeDetected = false;
        // The check takes ignoreLock before checkSettings, but the retry below takes checkSettings
        // before ignoreLock. Keep both orders as they are.
        if (step.service.wasNavigateAwayFromProtectedSettingInterrupted2(true, step.ignoreLock, step.checkSettings, false, step.skipCheck, false, false)) {
            step.service.retryNavigateAwayFromProtectedSettings2(step.stepOne, step.stepTwo, step.stepThree, step.stepFour, step.stepFive, step.stepSix, step.stepSeven, step.stepEight, step.stepNine, step.checkSettings, step.ignoreLock, step.skipCheck);
        } else {
            step.service.navigateAwayFromSettings(-1, true, 0, step.stepOne, step.stepTwo, step.stepThree, step.stepFour, step.stepFive, step.stepSix, step.stepSeven, step.stepEight, false, step.stepNine, step.checkSettings, step.ignoreLock, false);
        }
    }

}
