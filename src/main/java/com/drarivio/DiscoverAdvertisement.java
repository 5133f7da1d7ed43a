package com.drarivio;

import net.jxta.document.Advertisement;

/**
 * 
 * Performs discovery and stores retrieved advertisements in a variable
 * 
 */
public class DiscoverAdvertisement implements Runnable {

    private DrarivioDiscoveryRequestSender requestSender;

    private String msgAdvSearchString;

    private String qryAdvSearchString;

    private String upldAdvSearchString;

    private String dwldAdvSearchString;

    private volatile Advertisement msgAdv;

    private volatile Advertisement qryAdv;

    private volatile Advertisement upldAdv;

    private volatile Advertisement dwldAdv;

    private final Object msgLock = new Object();
    
    private final Object qryLock = new Object();
    
    private final Object upldLock = new Object();
    
    private final Object dwldLock = new Object();
    
    private Thread dscAdvThread;

    public DiscoverAdvertisement(String msgAdvSearchString,
            String qryAdvSearchString, String upldAdvSearchString,
            String dwldAdvSearchString) {

        this.msgAdvSearchString = msgAdvSearchString;
        this.qryAdvSearchString = qryAdvSearchString;
        this.upldAdvSearchString = upldAdvSearchString;
        this.dwldAdvSearchString = dwldAdvSearchString;

        dscAdvThread = new Thread(this, "Disc Adv Thread");
        dscAdvThread.start();
    }

    /**
     * Order is messaging, query, upload, download. Each sendRequests call finishes before the next
     * search starts, so later advertisements arrive later.
     */
    public void run() {

        // Messaging
        requestSender = new DrarivioDiscoveryRequestSender(msgAdvSearchString);
        requestSender.sendRequests();
        msgAdv = requestSender.getAdv();
        synchronized (msgLock) {
            // Wakes every thread blocked in getAdv for this advertisement.
            msgLock.notifyAll();
        }
        // Query
        requestSender = new DrarivioDiscoveryRequestSender(qryAdvSearchString);
        requestSender.sendRequests();
        qryAdv = requestSender.getAdv();
        synchronized (qryLock) {
            qryLock.notifyAll();
        }
        // Upload
        requestSender = new DrarivioDiscoveryRequestSender(upldAdvSearchString);
        requestSender.sendRequests();
        upldAdv = requestSender.getAdv();
        synchronized (upldLock) {
            upldLock.notifyAll();
        }
        // Download
        requestSender = new DrarivioDiscoveryRequestSender(dwldAdvSearchString);
        requestSender.sendRequests();
        dwldAdv = requestSender.getAdv();
        synchronized (dwldLock) {
            dwldLock.notifyAll();
        }

    }

    /**
     * Blocks until the matching advertisement is set, unless it is already non-null. Search
     * strings are compared in the order msg, qry, upld, dwld, so if two are equal the first one
     * wins. An unknown string returns null at once.
     */
    public Advertisement getAdv(String advertisementSearchString) {

        if (advertisementSearchString.equals(msgAdvSearchString)) {
            if (msgAdv == null) {
                try {
                    synchronized (msgLock) {
                        // Checked again under the lock, so a value set before the wait is seen.
                        while (msgAdv == null) {
                            msgLock.wait();
                        }
                    }
                } catch (InterruptedException e) {

                    // After an interrupt, the current value is returned, which may still be null,
                    // and the thread keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            return msgAdv;
        } else if (advertisementSearchString.equals(qryAdvSearchString)) {
            if (qryAdv == null) {
                try {
                    synchronized (qryLock) {
                        // Checked again under the lock, so a value set before the wait is seen.
                        while (qryAdv == null) {
                            qryLock.wait();
                        }
                    }
                } catch (InterruptedException e) {

                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            return qryAdv;
        } else if (advertisementSearchString.equals(upldAdvSearchString)) {
            if (upldAdv == null) {
                try {
                    synchronized (upldLock) {
                        // Checked again under the lock, so a value set before the wait is seen.
                        while (upldAdv == null) {
                            upldLock.wait();
                        }
                    }
                } catch (InterruptedException e) {

                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            return upldAdv;
        } else if (advertisementSearchString.equals(dwldAdvSearchString)) {
            if (dwldAdv == null) {
                try {
                    synchronized (dwldLock) {
                        // Checked again under the lock, so a value set before the wait is seen.
                        while (dwldAdv == null) {
                            dwldLock.wait();
                        }
                    }
                } catch (InterruptedException e) {

                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            return dwldAdv;
        } else {
            return null;
        }

    }
}
