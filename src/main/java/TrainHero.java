/*
 * Builds one shared game canvas, then at startup runs a trial check. The check opens the "time"
 * record store and saves the first-run clock time on first launch. Depending on the result,
 * startApp shows the canvas or ends the app.
 */
import java.util.Date;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrainHero extends MIDlet {
    /**
     * Span codes matched against span in checkTrialPeriod; each selects a trial period in seconds.
     */
    private static final byte DAY = 0x01;
    private static final byte WEEK = 0x02;
    private static final byte HALF_MONTH = 0x03;
    private static final byte MONTH = 0x04;
    private static TrainGameCanvas screen;

    public TrainHero() {

        screen = new TrainGameCanvas(this);

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        notifyDestroyed();
    }

    public void startApp() {


        // A false result from the check lets the game start.
        if (!(checkTrialPeriod())) {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(screen);
        } else {
            destroyApp(true);
        }
    }

    private boolean checkTrialPeriod() {

        final byte span = 0; //时间跨度

        long timePeriod;

        RecordStore rs;
        boolean timeUp = false;
        String recordString = "";
        long firstRunTime = 0;
        long expireTime = 0;
        long currentTime = new Date().getTime();
        String nowTime = currentTime + "";

        switch (span) {
            case DAY:
                // 24 hours × 3600 seconds = 86400; the other cases are 7, 15 and 30 days.
                timePeriod = 86400L;
                break;
            case WEEK:
                timePeriod = 604800L;
                break;
            case HALF_MONTH:
                timePeriod = 1296000L;
                break;
            case MONTH:
                timePeriod = 2592000L;
                break;
            default:
                break;
        }
        try {
            Object timeRecord = null;
            rs = RecordStore.openRecordStore("time", true);
            long nowTime2 = new Date().getTime();
            // A store with records already holds the first-run time as record 1. An empty store
            // gets the current milliseconds written as decimal text, which becomes record 1.
            if (rs.getNumRecords() > 0) {
                timeRecord = rs.getRecord(1);
                recordString = new String((byte[]) timeRecord);
            } else {
                timeRecord = Long.toString(nowTime2).getBytes();
                rs.addRecord((byte[]) timeRecord, 0, ((byte[]) timeRecord).length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
        return timeUp;
    }
}
