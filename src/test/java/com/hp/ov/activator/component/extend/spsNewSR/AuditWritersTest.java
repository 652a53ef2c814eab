/*
 * Tests the nodes that write audit records. Each test passes a message to run or builds key=value
 * arguments with runSingle, and the message comes either tagged, delimited or encrypted. It then
 * reads AUDIT_RECORD and AUDIT_RECORD_PARAMS back through rows and compares them with expected
 * rows. NodeTestSupport gives each test a fresh database, so the first record written gets
 * AUDIT_ID 1 and its parameters share that id.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.mwfm.component.ProcessContext;
import com.hp.ov.activator.util.EncryptDecryptCore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AuditWritersTest extends NodeTestSupport {

    /**
     * DATE_TIME is read back with to_char in the same day-month-year pattern as DATE, so a stored
     * date compares as the string it was sent as. Ordering by AUDIT_ID puts the rows in the order
     * the node inserted them.
     */
    private static final String RECORDS = "select AUDIT_ID, HOSTNAME, EVENT_TYPE, to_char(DATE_TIME, 'DD-MM-YYYY HH24:MI:SS'),"
            + " JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE"
            + " from AUDIT_RECORD order by AUDIT_ID";
    /**
     * Ordering by NAME within each AUDIT_ID makes the expected parameter lists independent of the
     * order the pairs were inserted in.
     */
    private static final String PARAMS = "select AUDIT_ID, NAME, VALUE from AUDIT_RECORD_PARAMS order by AUDIT_ID, NAME";
    /**
     * The day-month-year 24-hour form is the one the nodes accept; the badDate case in
     * aMalformedRecordWritesNothingFromItsMessage shows an ISO date being refused.
     */
    private static final String DATE = "18-12-2026 10:15:00";

    /**
     * Builds one record in the tagged form: a record marker, then each field between a numbered
     * start tag and end tag. For example, tagged("h1", "EV") gives
     * (AUDIT_REC_000)(AUDIT_REC_S01)h1(AUDIT_REC_E01)(AUDIT_REC_S02)EV(AUDIT_REC_E02).
     */
    private static String tagged(String... fields) {
        StringBuilder record = new StringBuilder("(AUDIT_REC_000)");
        for (int i = 0; i < fields.length; i++) {
            // Numbers are padded to two digits, so the first field is 01 and the eleventh is 11.
            String n = String.format("%02d", i + 1);
            record.append("(AUDIT_REC_S").append(n).append(')').append(fields[i]).append("(AUDIT_REC_E").append(n).append(')');
        }
        return record.toString();
    }

    /**
     * One parameter in the tagged form, with its name in slot 01 and its value in slot 02.
     */
    private static String pair(String name, String value) {
        return "(AUDIT_PAR_S01)" + name + "(AUDIT_PAR_E01)(AUDIT_PAR_S02)" + value + "(AUDIT_PAR_E02)";
    }

    private static List<String> record(String... columns) {
        return List.of(columns);
    }

    /**
     * The single-record nodes are given no date, so DATE_TIME is checked only for presence and H2
     * renders that check as TRUE. HOSTNAME is expected to be the local machine's host name, not a
     * value from the arguments.
     */
    private static void assertSingleRecord(String workflowName) throws Exception {
        List<List<String>> rows = rows("select AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME is not null, JOB_ID, WORKFLOW_NAME,"
                + " STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE from AUDIT_RECORD");
        assertEquals(List.of(record("1", InetAddress.getLocalHost().getHostName(), "EV", "TRUE", "12", workflowName,
                "step", "msg", "id", "ord", "type", "DONE")), rows);
    }

    /**
     * Holds the arguments shared by the single-record nodes. A test's extra arguments go after
     * these, so it can add db=audit or a second job_id.
     */
    private static ProcessContext runSingle(String node, String... extra) throws Exception {
        String[] args = {node, "event_type=EV", "identifier=id", "job_id=12", "message=msg", "order_id=ord",
                "state=DONE", "step_name=step", "type=type", "wf_name=wf"};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        return run(all);
    }

    @Test
    void insertAuditOneRecordWritesItsParameters() throws Exception {
        // wf_name=wf reaches WORKFLOW_NAME unchanged for this node.
        runSingle("InsertAuditOneRecord");
        assertSingleRecord("wf");
    }

    @Test
    void insertAuditChangeImsiWritesItsFixedWorkflowName() throws Exception {
        // The arguments still say wf_name=wf, but this node writes its own fixed workflow name.
        runSingle("InsertAuditChangeIMSI");
        assertSingleRecord("Change_IMSI_Service_Workflow_Manager");
    }

    @Test
    void insertAuditChangeMsisdnWritesItsFixedWorkflowName() throws Exception {
        runSingle("InsertAuditChangeMSISDN");
        assertSingleRecord("Change_MSISDN_Service_Workflow_Manager");
    }

    @Test
    void insertAuditwithParamsReadsEveryPair() throws Exception {
        String message = tagged("h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE")
                + "(AUDIT_PAR_000)" + pair("a", "1") + pair("b", "2")
                + tagged("h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL");
        run("InsertAuditwithParams", "audit_message_structure=junk" + message);
        assertEquals(List.of(record("1", "h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE"),
                record("2", "h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL")), rows(RECORDS));
        assertEquals(List.of(record("1", "a", "1"), record("1", "b", "2")), rows(PARAMS));
    }

    @Test
    void insertAuditwithParamsBFsplitReadsEveryPairOfEveryPiece() throws Exception {
        // Two parameter sections follow the one record, and all three pairs from both sections are
        // expected under AUDIT_ID 1.
        String message = tagged("h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE")
                + "(AUDIT_PAR_000)" + pair("a", "1") + pair("b", "2") + "(AUDIT_PAR_000)" + pair("c", "3");
        run("InsertAuditwithParamsBFsplit", "audit_message_structure=" + message);
        assertEquals(List.of(record("1", "h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE")), rows(RECORDS));
        assertEquals(List.of(record("1", "a", "1"), record("1", "b", "2"), record("1", "c", "3")), rows(PARAMS));
    }

    @Test
    void aFieldThatALaterRecordLeavesOutIsNull() throws Exception {
        // The second record has ten fields and leaves out the eleventh, WORKFLOW_STATE, so that
        // column is expected to be null for AUDIT_ID 2.
        String message = tagged("h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE")
                + tagged("h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2");
        run("InsertAuditwithParams", "audit_message_structure=" + message);
        assertEquals(List.of(record("DONE"), Arrays.asList((String) null)),
                rows("select WORKFLOW_STATE from AUDIT_RECORD order by AUDIT_ID"));
    }

    @Test
    void insertAuditwithParamsEncryptInsertsTheDecryptedRecords() throws Exception {
        // The node must decrypt with the value set in EncryptDecryptCore.KEY_PROPERTY. The message
        // is encrypted here with AES/ECB/PKCS5Padding and then Base64-encoded.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        System.setProperty(EncryptDecryptCore.KEY_PROPERTY, "30313233343536373839616263646566");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Plain form before encryption: | separates records, commas separate fields, ! starts each
        // parameter, and ; splits a parameter's name from its value.
        String plain = "h1,EV," + DATE + ",7,wf,st,msg,id,ord,ty,DONE!k1;v1!k2;v2|h2,EV2," + DATE + ",8,wf2,st2,msg2,id2,ord2,ty2,FAIL";
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));

        // System.out is redirected to capture what the node prints, and the finally block restores
        // it so a failing run cannot leave later tests writing into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            run("InsertAuditwithParamsEncrypt", "audit_message_structure=" + encrypted);
        } finally {
            System.setOut(out);
        }
        // The decrypted parameter text must not show up in what the node printed.
        assertFalse(printed.toString(StandardCharsets.UTF_8).contains("k1;v1"));
        assertEquals(List.of(record("1", "h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE"),
                record("2", "h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL")), rows(RECORDS));
        assertEquals(List.of(record("1", "k1", "v1"), record("1", "k2", "v2")), rows(PARAMS));

        // Plain text where ciphertext is expected gives one logged error, and the table keeps the
        // two records from the first run with nothing added.
        ProcessContext context = run("InsertAuditwithParamsEncrypt", "audit_message_structure=" + plain);
        assertEquals(1, context.getErrors().size());
        assertEquals(2, rows(RECORDS).size());
    }

    @Test
    void insertAuditwithParamsLteSplitsRecordsOnTilde() throws Exception {
        // LTE form: $ separates fields, @ starts each parameter, ^ splits name from value, and ~
        // separates records. Here both pairs follow record 1.
        run("InsertAuditwithParamsLTE", "audit_message_structure=h1$EV$" + DATE + "$7$wf$st$msg$id$ord$ty$DONE@a^1@b^2"
                + "~h2$EV2$" + DATE + "$8$wf2$st2$msg2$id2$ord2$ty2$FAIL");
        assertEquals(List.of(record("1", "h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE"),
                record("2", "h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL")), rows(RECORDS));
        assertEquals(List.of(record("1", "a", "1"), record("1", "b", "2")), rows(PARAMS));
    }

    @Test
    void insertAuditwithParamsOrgSplitsRecordsOnHash() throws Exception {
        // ORG form separates records with #, and each record's parameters stay with it: a goes to
        // AUDIT_ID 1 and b to AUDIT_ID 2.
        run("InsertAuditwithParams_ORG", "audit_message_structure=h1$EV$" + DATE + "$7$wf$st$msg$id$ord$ty$DONE@a^1"
                + "#h2$EV2$" + DATE + "$8$wf2$st2$msg2$id2$ord2$ty2$FAIL@b^2");
        assertEquals(List.of(record("1", "h1", "EV", DATE, "7", "wf", "st", "msg", "id", "ord", "ty", "DONE"),
                record("2", "h2", "EV2", DATE, "8", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL")), rows(RECORDS));
        assertEquals(List.of(record("1", "a", "1"), record("2", "b", "2")), rows(PARAMS));
    }

    /**
     * Checks the batch nodes, whose messages carry no host, date or job id. JOB_ID comes out as
     * each record's place in the message, 1 then 2, and the host differs by node, so the caller
     * passes it in.
     */
    private static void assertBatch(String host, List<List<String>> params) throws Exception {
        List<List<String>> rows = rows("select AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME is not null, JOB_ID, WORKFLOW_NAME,"
                + " STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE from AUDIT_RECORD order by AUDIT_ID");
        assertEquals(List.of(record("1", host, "EV", "TRUE", "1", "wf", "st", "msg", "id", "ord", "ty", "DONE"),
                record("2", host, "EV2", "TRUE", "2", "wf2", "st2", "msg2", "id2", "ord2", "ty2", "FAIL")), rows);
        assertEquals(params, rows(PARAMS));
    }

    @Test
    void insertBmsAuditBatchWritesThreeParametersARecord() throws Exception {
        // The BMS node keeps three parameters per record: the second record sends d to g, and g is
        // not written.
        run("InsertBMSAuditBatch", "audit_message_structure=EV,wf,st,msg,id,ord,ty,DONE!a;1!b;2!c;3|EV2,wf2,st2,msg2,id2,ord2,ty2,FAIL!d;4!e;5!f;6!g;7");
        assertBatch("audithost.example", List.of(record("1", "a", "1"), record("1", "b", "2"), record("1", "c", "3"),
                record("2", "d", "4"), record("2", "e", "5"), record("2", "f", "6")));
    }

    @Test
    void insertCcvAuditBatchWritesTwoParametersARecord() throws Exception {
        // The CCV node keeps two parameters per record, so f from the second record is dropped.
        run("InsertCCVAuditBatch", "audit_message_structure=EV,wf,st,msg,id,ord,ty,DONE!a;1!b;2|EV2,wf2,st2,msg2,id2,ord2,ty2,FAIL!d;4!e;5!f;6");
        assertBatch("audithost.example", List.of(record("1", "a", "1"), record("1", "b", "2"),
                record("2", "d", "4"), record("2", "e", "5")));
    }

    @Test
    void insertEcpAuditBatchWritesTwoParametersARecord() throws Exception {
        // The ECP node also keeps two per record but writes a different host name.
        run("InsertECPAuditBatch", "audit_message_structure=EV,wf,st,msg,id,ord,ty,DONE!a;1!b;2|EV2,wf2,st2,msg2,id2,ord2,ty2,FAIL!d;4!e;5");
        assertBatch("host01.example", List.of(record("1", "a", "1"), record("1", "b", "2"),
                record("2", "d", "4"), record("2", "e", "5")));
    }

    @Test
    void aMalformedRecordWritesNothingFromItsMessage() throws Exception {
        // Each message below has one fault: a record cut to four fields, an empty parameter value
        // after ^, only two BMS parameters, a non-numeric job id, and an ISO date. Every run logs
        // exactly one error, and both tables stay empty, including the records in the same message
        // that were well formed.
        String good = "h1$EV$" + DATE + "$7$wf$st$msg$id$ord$ty$DONE@a^1";
        ProcessContext tooFewFields = run("InsertAuditwithParamsLTE", "audit_message_structure=" + good + "~h2$EV2$" + DATE + "$8");
        ProcessContext parameterWithoutValue = run("InsertAuditwithParams_ORG", "audit_message_structure=" + good + "#" + good + "@b^");
        ProcessContext missingParameter = run("InsertBMSAuditBatch", "audit_message_structure=EV,wf,st,msg,id,ord,ty,DONE!a;1!b;2");
        ProcessContext badJobId = runSingle("InsertAuditOneRecord", "job_id=12a");
        ProcessContext badDate = run("InsertAuditwithParamsLTE", "audit_message_structure=h1$EV$2026-12-18$7$wf$st$msg$id$ord$ty$DONE");
        for (ProcessContext context : List.of(tooFewFields, parameterWithoutValue, missingParameter, badJobId, badDate)) {
            assertEquals(1, context.getErrors().size());
        }
        assertEquals(List.of(), rows(RECORDS));
        assertEquals(List.of(), rows(PARAMS));
    }

    @Test
    void aMissingDatabaseModuleIsLogged() throws Exception {
        // db=audit names a database module that cannot be found, so the run logs exactly this
        // message and writes no record.
        ProcessContext context = runSingle("InsertAuditOneRecord", "db=audit");
        assertEquals(List.of("Unable to find database module: audit"), context.getErrors());
        assertTrue(rows(RECORDS).isEmpty());
    }
}
