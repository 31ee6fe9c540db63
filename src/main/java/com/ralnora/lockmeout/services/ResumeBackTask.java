package com.ralnora.lockmeout.services;

class ResumeBackTask implements Runnable {

    final StateMachineStep step;

    ResumeBackTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Goes back, then clears the power menu and quick settings flags 500 ms later.
        step.service.goBack();
        step.handler.postDelayed(new ResumeBackFlagTask(this), 500);
    }

}
