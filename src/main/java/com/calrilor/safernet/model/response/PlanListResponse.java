package com.calrilor.safernet.model.response;

import com.calrilor.safernet.tools.Utils;

import java.util.List;

/**
 * The subscription plans; the entry "perdevice" prices one added device.
 */
public class PlanListResponse extends ApiBaseResponse {
    public List<PlanListResponseData> plans;

    /**
     * A plan with the devices it includes and its monthly amount in cents. selection is the
     * user's pick on the change-package screen.
     */
    public static class PlanListResponseData {
        public String id;
        public int device;
        public int amount;
        public DataSelection selection = new DataSelection();
    }

    public static class DataSelection {
        public boolean selected;
        public int deviceCount;
        public String monthlyPay;
        public String todayPay;

        /** Starts the pick at the plan's included device count, with nothing to pay today. */
        public DataSelection init(int device) {
            this.selected = false;
            this.deviceCount = device;
            this.monthlyPay = null;
            this.todayPay = Utils.formatMoney(0);
            return this;
        }
    }
}
