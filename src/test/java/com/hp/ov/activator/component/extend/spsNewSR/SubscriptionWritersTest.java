/*
 * Tests the nodes that insert into or update HGC_SUBSCRIPTION, NMSDATA and HGC_PROVISION_SPLIT.
 * Their input comes from a |-separated sub_order_detail message or from positional variableN or
 * key_valueN arguments. Each test seeds a few rows, runs one node and reads the tables back with
 * dates formatted as day-month-year text. The last three tests show that a short record or a badly
 * formed date logs one error and leaves the tables unchanged.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.ov.activator.mwfm.component.ProcessContext;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SubscriptionWritersTest extends NodeTestSupport {

    /**
     * ISPARENT__ is read to check that the writers set it to 0.
     */
    private static final String SUBSCRIPTIONS = "select SID, SUBTYPE, NETWORKTYPE, SERVICENAME, SERVICEATTRIBUTES, NETWORKCODE,"
            + " MSISDN, IMSI, STATE, to_char(CREATEDATE, 'DD-MM-YYYY HH24:MI:SS'), ISPARENT__ from HGC_SUBSCRIPTION order by SID";
    /**
     * UPDATEDATE is null on seeded rows, so the third column shows which rows a node touched.
     */
    private static final String STATES = "select SID, STATE, UPDATEDATE is not null from HGC_SUBSCRIPTION order by SID";
    /**
     * CRDATE = trunc(sysdate) is true only when the node stamped the row with the current day at
     * midnight.
     */
    private static final String NMSDATA = "select SID, MSISDN, IMSI, SERVICE, CRDATE = trunc(sysdate), NETWORKTYPE, STATUS, SUBTYPE,"
            + " ISPARENT__ from NMSDATA order by SID";
    private static final String SPLIT = "select PSID, PSSTATUS, to_char(STATUSDATE, 'DD-MM-YYYY HH24:MI:SS'),"
            + " to_char(ENDDATE, 'DD-MM-YYYY HH24:MI:SS'), FAILREASON from HGC_PROVISION_SPLIT";

    /**
     * Seeds only the key columns and leaves UPDATEDATE null.
     */
    private static void subscription(String sid, String service, String msisdn, String imsi, int state) throws Exception {
        execute("insert into HGC_SUBSCRIPTION (SID, SERVICENAME, MSISDN, IMSI, STATE) values (?, ?, ?, ?, ?)",
                sid, service, msisdn, imsi, state);
    }

    /**
     * Three rows for pair 852/454 and one for 853/455, all in state 1.
     */
    private static void subscriptions() throws Exception {
        subscription("S1", "BASIC-AUC", "852", "454", 1);
        subscription("S2", "CLIP", "852", "454", 1);
        subscription("S3", "CLIR", "852", "454", 1);
        subscription("S4", "CLIP", "853", "455", 1);
    }

    /**
     * P1 starts as NEW with a fail reason, so each test can see which columns a node overwrites
     * and which it keeps.
     */
    private static void split() throws Exception {
        execute("insert into HGC_PROVISION_SPLIT (ORDERID, ORIPSID, PSID, PSSTATUS, FAILREASON) values (?, ?, ?, ?, ?)",
                "O1", "P0", "P1", "NEW", "old reason");
    }

    @Test
    void insertNewHgcSubWritesEachRecord() throws Exception {
        // Fields in order are SID, SUBTYPE, NETWORKTYPE, SERVICENAME, SERVICEATTRIBUTES,
        // NETWORKCODE, MSISDN, IMSI, STATE and CREATEDATE. The empty attributes field of S1 is
        // stored as null.
        run("InsertNewHGCSub", "sub_order_detail=S1,BASIC,GSM,BASIC-AUC,,N1,852,454,1,18-12-2026 10:15:00"
                + "|S2,BASIC,LTE,CLIP,ATTR,N2,852,454,2,18-12-2026 11:00:00");
        assertEquals(List.of(Arrays.asList("S1", "BASIC", "GSM", "BASIC-AUC", null, "N1", "852", "454", "1", "18-12-2026 10:15:00", "0"),
                Arrays.asList("S2", "BASIC", "LTE", "CLIP", "ATTR", "N2", "852", "454", "2", "18-12-2026 11:00:00", "0")),
                rows(SUBSCRIPTIONS));
    }

    @Test
    void updateHgcStateSetsThePairsRowsAndCountsThem() throws Exception {
        subscriptions();
        // variable0 is the MSISDN, variable1 the IMSI and variable2 the new state. The three rows
        // of 852/454 change and are counted, and S4 keeps state 1 with no update date.
        ProcessContext context = run("UpdateHGCState", "variable0=852", "variable1=454", "variable2=3", "outputvar0=count");
        assertEquals("3", context.getAttribute("count"));
        assertEquals(List.of(Arrays.asList("S1", "3", "TRUE"), Arrays.asList("S2", "3", "TRUE"), Arrays.asList("S3", "3", "TRUE"),
                Arrays.asList("S4", "1", "FALSE")), rows(STATES));
    }

    @Test
    void updateHgcStateByServiceNameSetsTheListedServicesAndCountsThem() throws Exception {
        subscriptions();
        // variable3 lists service names, so only S1 and S2 of the pair change, which gives a count
        // of 2.
        ProcessContext context = run("UpdateHGCStateByServiceName", "variable0=852", "variable1=454", "variable2=9",
                "variable3=BASIC-AUC,CLIP", "outputvar0=count");
        assertEquals("2", context.getAttribute("count"));
        assertEquals(List.of(Arrays.asList("S1", "9", "TRUE"), Arrays.asList("S2", "9", "TRUE"), Arrays.asList("S3", "1", "FALSE"),
                Arrays.asList("S4", "1", "FALSE")), rows(STATES));
    }

    @Test
    void updateHgcSubtoDelSetsEveryPairToState0() throws Exception {
        subscriptions();
        subscription("S5", "CLIP", "854", "456", 1);
        // Each record is an msisdn,imsi pair. Every row of both listed pairs goes to state 0, and
        // S5 of the unlisted pair stays as it was.
        run("UpdateHGCSubtoDel", "sub_order_detail=853,455|852,454");
        assertEquals(List.of(Arrays.asList("S1", "0", "TRUE"), Arrays.asList("S2", "0", "TRUE"), Arrays.asList("S3", "0", "TRUE"),
                Arrays.asList("S4", "0", "TRUE"), Arrays.asList("S5", "1", "FALSE")), rows(STATES));
    }

    @Test
    void updateNmsDataInsertsOneRow() throws Exception {
        // key_value0 to key_value7 fill SID, MSISDN, IMSI, SERVICE, then the "x" in key_value4,
        // then NETWORKTYPE, STATUS and SUBTYPE. The x does not show up in any column checked here,
        // and CRDATE comes out as the current day.
        run("UpdateNMSdata", "key_value0=S1", "key_value1=852", "key_value2=454", "key_value3=CLIP", "key_value4=x",
                "key_value5=GSM", "key_value6=1", "key_value7=BASIC");
        assertEquals(List.of(Arrays.asList("S1", "852", "454", "CLIP", "TRUE", "GSM", "1", "BASIC", "0")), rows(NMSDATA));
    }

    @Test
    void updateNmsDataBatchInsertsEachRecordWithItsServiceTrimmed() throws Exception {
        // The service " CLIP " is stored as CLIP with its spaces trimmed.
        run("UpdateNMSdataBatch", "sub_order_detail=S1,852,454, CLIP ,x,GSM,1,BASIC|S2,852,454,CLIR,x,LTE,0,BASIC");
        assertEquals(List.of(Arrays.asList("S1", "852", "454", "CLIP", "TRUE", "GSM", "1", "BASIC", "0"),
                Arrays.asList("S2", "852", "454", "CLIR", "TRUE", "LTE", "0", "BASIC", "0")), rows(NMSDATA));
    }

    @Test
    void updateSubOrderStatusOnlyFailreasonSetsStatusAndReason() throws Exception {
        split();
        // Sets the status and the reason and leaves both dates null.
        run("UpdateSubOrderStatusOnlyFailreason", "key_value0=P1", "key_value1=FAILED", "key_value2=timeout");
        assertEquals(List.of(Arrays.asList("P1", "FAILED", null, null, "timeout")), rows(SPLIT));
    }

    @Test
    void updateSubOrderStatusWithEnddateSetsStatusAndBothDates() throws Exception {
        split();
        // key_value2 becomes STATUSDATE and key_value3 becomes ENDDATE, and the old reason is
        // kept.
        run("UpdateSubOrderStatusWithEnddate", "key_value0=P1", "key_value1=DONE", "key_value2=18-12-2026 10:15:00",
                "key_value3=18-12-2026 11:00:00");
        assertEquals(List.of(Arrays.asList("P1", "DONE", "18-12-2026 10:15:00", "18-12-2026 11:00:00", "old reason")), rows(SPLIT));
    }

    @Test
    void updateSubOrderStatusWithFailreasonSetsStatusDateAndReason() throws Exception {
        split();
        // Sets status, status date and reason, and ENDDATE stays null.
        run("UpdateSubOrderStatusWithFailreason", "key_value0=P1", "key_value1=FAILED", "key_value2=18-12-2026 10:15:00",
                "key_value3=timeout");
        assertEquals(List.of(Arrays.asList("P1", "FAILED", "18-12-2026 10:15:00", null, "timeout")), rows(SPLIT));
    }

    @Test
    void updateSubOrderStatustoHaltSetsStatusAndDate() throws Exception {
        split();
        run("UpdateSubOrderStatustoHalt", "key_value0=P1", "key_value1=HALT", "key_value2=18-12-2026 10:15:00");
        assertEquals(List.of(Arrays.asList("P1", "HALT", "18-12-2026 10:15:00", null, "old reason")), rows(SPLIT));
    }

    @Test
    void updateSubOrderStatustoProcessingSetsStatus() throws Exception {
        split();
        run("UpdateSubOrderStatustoProcessing", "key_value0=P1", "key_value1=PROCESSING");
        assertEquals(List.of(Arrays.asList("P1", "PROCESSING", null, null, "old reason")), rows(SPLIT));
    }

    @Test
    void aRecordWithTooFewFieldsWritesNothingFromItsMessage() throws Exception {
        subscriptions();
        // The second record of each message is short, or the deletion record lacks an IMSI. Each
        // run logs one error and writes nothing, not even the well-formed first record: four
        // subscriptions remain, none leaves state 1 and NMSDATA stays empty.
        ProcessContext subscription = run("InsertNewHGCSub", "sub_order_detail=S5,BASIC,GSM,CLIP,,N1,856,456,1,18-12-2026 10:15:00|S6,BASIC");
        ProcessContext nmsData = run("UpdateNMSdataBatch", "sub_order_detail=S1,852,454,CLIP,x,GSM,1,BASIC|S2,852,454");
        ProcessContext deletion = run("UpdateHGCSubtoDel", "sub_order_detail=852");
        for (ProcessContext context : List.of(subscription, nmsData, deletion)) {
            assertEquals(1, context.getErrors().size());
        }
        assertEquals(4, rows(SUBSCRIPTIONS).size());
        assertEquals(List.of(Arrays.asList("0")), rows("select count(*) from HGC_SUBSCRIPTION where STATE <> 1"));
        assertEquals(List.of(), rows(NMSDATA));
    }

    @Test
    void aDateNotInDayMonthYearFormIsLoggedAndChangesNothing() throws Exception {
        split();
        // An ISO timestamp, a date with no time and a slashed date are each refused with one
        // error. No subscription is inserted, and P1 keeps NEW, null dates and its old reason.
        ProcessContext subscription = run("InsertNewHGCSub", "sub_order_detail=S1,BASIC,GSM,CLIP,,N1,852,454,1,2026-12-18 10:15:00");
        ProcessContext halt = run("UpdateSubOrderStatustoHalt", "key_value0=P1", "key_value1=HALT", "key_value2=2026-12-18");
        ProcessContext enddate = run("UpdateSubOrderStatusWithEnddate", "key_value0=P1", "key_value1=DONE",
                "key_value2=18-12-2026 10:15:00", "key_value3=18/12/2026 11:00");
        for (ProcessContext context : List.of(subscription, halt, enddate)) {
            assertEquals(1, context.getErrors().size());
        }
        assertEquals(List.of(), rows(SUBSCRIPTIONS));
        assertEquals(List.of(Arrays.asList("P1", "NEW", null, null, "old reason")), rows(SPLIT));
    }

    @Test
    void anEmptyFailReasonIsStoredAsNull() throws Exception {
        split();
        // An empty key_value3 clears FAILREASON to null instead of storing an empty string.
        run("UpdateSubOrderStatusWithFailreason", "key_value0=P1", "key_value1=FAILED", "key_value2=18-12-2026 10:15:00",
                "key_value3=");
        assertEquals(List.of(Arrays.asList("P1", "FAILED", "18-12-2026 10:15:00", null, null)), rows(SPLIT));
        // split() adds a second P1 row that still has the old reason. The count of 0 non-null
        // reasons shows the update reaches every row with that PSID.
        split();
        run("UpdateSubOrderStatusOnlyFailreason", "key_value0=P1", "key_value1=FAILED", "key_value2=");
        assertEquals(List.of(Arrays.asList("0")), rows("select count(*) from HGC_PROVISION_SPLIT where FAILREASON is not null"));
    }
}
