/*
 * Tests the query nodes that read HGC_SUBSCRIPTION, NMSDATA, HGC_PROVISION_SPLIT and
 * HGC_TOKEN_CONFIG and leave their results in process attributes named by the outputvar, variable
 * and p_ arguments. Helpers seed fixed rows, and runWith appends the five CHANGE_OUTPUTS names.
 * The validation nodes get their order through --order, followed by the IMSI, the MSISDN and the
 * target parameter token, and report a STATUS string. Most cases use pair 852/454, which has rows
 * in states 0, 1 and 3.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.ov.activator.mwfm.component.NodeRunner;
import com.hp.ov.activator.mwfm.component.ProcessContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class QueriesTest extends NodeTestSupport {

    /**
     * Outputs are positional. The _ORG node fills them one place later than QueryValidationChange,
     * so with these names its services output holds "1", imsi holds the map and rows holds the
     * IMSI.
     */
    private static final String[] CHANGE_OUTPUTS = {"outputvar0=status", "outputvar1=subtype", "outputvar2=services",
            "outputvar3=imsi", "outputvar4=rows"};
    /**
     * Two service tokens separated by ;. Each token is a |-separated list of key:value fields, and
     * its last key names the service.
     */
    private static final String CLIP_AND_CLIR = "PsNetCode:GSM|PsServiceType:10|CLIP:Y;PsNetCode:GSM|PsServiceType:10|CLIR:S";

    /**
     * Every seeded row gets SUBTYPE BASIC and NETWORKTYPE GSM. The created time is parsed with
     * to_date, so the newest-row cases depend on it.
     */
    private static void subscription(String sid, String service, String code, String msisdn, String imsi, int state,
            String created) throws Exception {
        execute("insert into HGC_SUBSCRIPTION (SID, SUBTYPE, NETWORKTYPE, SERVICENAME, NETWORKCODE, MSISDN, IMSI, STATE,"
                + " CREATEDATE) values (?, 'BASIC', 'GSM', ?, ?, ?, ?, ?, to_date(?, 'DD-MM-YYYY HH24:MI:SS'))",
                sid, service, code, msisdn, imsi, state, created);
    }

    /** Pair 852/454: S1 newest BASIC-AUC in state 0, S2 CLIP 1, S3 CLIR 3, S4 older BASIC-AUC 1; pair 853/455: S5. */
    private static void subscriptions() throws Exception {
        subscription("S1", "BASIC-AUC", "N1", "852", "454", 0, "18-12-2026 10:00:00");
        subscription("S2", "CLIP", "N2", "852", "454", 1, "18-12-2026 10:00:00");
        subscription("S3", "CLIR", "N3", "852", "454", 3, "18-12-2026 10:00:00");
        subscription("S4", "BASIC-AUC", "N1", "852", "454", 1, "17-12-2026 10:00:00");
        subscription("S5", "CLIP", "N5", "853", "455", 1, "18-12-2026 10:00:00");
    }

    /**
     * CLIP and CLIR are GSM service type 10. VOLTE is an LTE service of type 150 with its own
     * mask, and CLIP-DATA reuses the CLIP mask under type 20.
     */
    private static void tokens() throws Exception {
        String sql = "insert into HGC_TOKEN_CONFIG (TOKENNAME, ISLTESERVICE, PSNETCODE, PSSERVICETYPE, TOKENMASK) values (?, ?, ?, ?, ?)";
        execute(sql, "CLIP", "N", "GSM", "10", "CLIP");
        execute(sql, "CLIR", "N", "GSM", "10", "CLIR");
        execute(sql, "VOLTE", "Y", "LTE", "150", "SRRI_LTE");
        execute(sql, "CLIP-DATA", "N", "GSM", "20", "CLIP");
    }

    /**
     * The output names go after the node's own arguments.
     */
    private static ProcessContext runWith(String[] outputs, String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList(outputs));
        return run(all.toArray(new String[0]));
    }

    /**
     * A rows attribute is an Object[] of maps keyed by column name, and this collects each map's
     * SID in order.
     */
    private static List<String> sids(Object rows) {
        List<String> sids = new ArrayList<String>();
        for (Object row : (Object[]) rows) {
            sids.add((String) ((Map<?, ?>) row).get("SID"));
        }
        return sids;
    }

    /**
     * Splits a comma list into a sorted set so the test ignores the order the node listed the
     * names in.
     */
    private static Set<String> names(Object commaList) {
        return new TreeSet<String>(Arrays.asList(((String) commaList).split(",")));
    }

    /**
     * NMSDATA rows: S1 CLIP status 1 and S2 CLIR status 0 for pair 852/454, and S3 CLIP for pair
     * 853/455.
     */
    private static void nmsData() throws Exception {
        String sql = "insert into NMSDATA (SID, MSISDN, IMSI, SERVICE, STATUS) values (?, ?, ?, ?, ?)";
        execute(sql, "S1", "852", "454", "CLIP", "1");
        execute(sql, "S2", "852", "454", "CLIR", "0");
        execute(sql, "S3", "853", "455", "CLIP", "1");
    }

    @Test
    void getServiceListGivesTheServicesOfThePair() throws Exception {
        nmsData();
        // The list comes back as a 40-slot array with the pair's services first and the remaining
        // slots null.
        String[] expected = new String[40];
        expected[0] = "CLIP";
        expected[1] = "CLIR";
        assertArrayEquals(expected, (Object[]) run("GetServiceList", "msisdn=852", "imsi=454", "output_service_list=list").getAttribute("list"));
    }

    @Test
    void querySubInfoMapMapsEachServiceOfThePairToItsStatus() throws Exception {
        nmsData();
        // param0 carries a trailing space, yet it still matches IMSI 454, and both of that pair's
        // services map to their STATUS.
        assertEquals(Map.of("CLIP", "1", "CLIR", "0"),
                run("QuerySubInfoMap", "param0=454 ", "param1=852", "variable=map").getAttribute("map"));
    }

    @Test
    void querySubOrderGivesTheSubOrdersOfTheOriginalPsid() throws Exception {
        String sql = "insert into HGC_PROVISION_SPLIT (ORDERID, ORIPSID, PSID, TARGETPARAM) values (?, ?, ?, ?)";
        execute(sql, "O1", "P0", "P1", "PsNetCode:GSM|PsServiceType:10|CLIP:Y");
        execute(sql, "O2", "P0", "P2", "PsNetCode:GSM|PsServiceType:10|CLIR:S");
        execute(sql, "O3", "P9", "P3", "other");
        // Only the two sub-orders whose ORIPSID is P0 come back, each as a map with the keys
        // orderid, oripsid and targetParam; P9's row is left out.
        assertEquals(List.of(Map.of("orderid", "O1", "oripsid", "P0", "targetParam", "PsNetCode:GSM|PsServiceType:10|CLIP:Y"),
                Map.of("orderid", "O2", "oripsid", "P0", "targetParam", "PsNetCode:GSM|PsServiceType:10|CLIR:S")),
                run("QuerySubOrder", "param0=P0", "variable=suborders").getAttribute("suborders"));
    }

    @Test
    void queryServiceByMsisdnGivesServicesAndCodesInState1Or2() throws Exception {
        subscriptions();
        // Of the rows for 852, S1 (state 0) and S3 (state 3) drop out, which leaves S2 CLIP and S4
        // BASIC-AUC. Codes come back in the same order as services: N2 and N1.
        ProcessContext context = run("QueryServiceByMSISDN", "param0=852", "outputvar0=services", "outputvar1=codes");
        assertEquals(List.of("CLIP", "BASIC-AUC"), context.getAttribute("services"));
        assertEquals(List.of("N2", "N1"), context.getAttribute("codes"));
    }

    @Test
    void queryServiceListByMsisdnGivesTheRowsOfTheSeventhField() throws Exception {
        subscriptions();
        // The seventh comma field of the array, 852, is the MSISDN looked up, and the rows in
        // state 1 or 2 are S2 and S4.
        ProcessContext context = run("QueryServiceListByMSISDN", "p_subscription_array=a,b,c,d,e,f,852", "p_product_map=products");
        assertEquals(List.of("S2", "S4"), sids(context.getAttribute("products")));
    }

    @Test
    void queryServicesFromSubscriptionArrayGivesServicesAndCodesOfTheSeventhField() throws Exception {
        subscriptions();
        ProcessContext context = run("QueryServicesFromSubscriptionArray", "p_subscription_array=a,b,c,d,e,f,852",
                "variable1=services", "variable2=codes");
        assertEquals(List.of("CLIP", "BASIC-AUC"), context.getAttribute("services"));
        assertEquals(List.of("N2", "N1"), context.getAttribute("codes"));
    }

    @Test
    void queryValidationChangeGivesThePairsRowsInState1Or2() throws Exception {
        subscriptions();
        ProcessContext context = runWith(CHANGE_OUTPUTS, "QueryValidationChange", "param0=454", "param1=852");
        // Only state 1 or 2 rows count here, so S1 (state 0) and S3 (state 3) are absent from both
        // the map and the rows.
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals("BASIC", context.getAttribute("subtype"));
        assertEquals(Map.of("CLIP", "Activated", "BASIC-AUC", "Activated"), context.getAttribute("services"));
        assertEquals("454", context.getAttribute("imsi"));
        assertEquals(List.of("S2", "S4"), sids(context.getAttribute("rows")));
    }

    @Test
    void queryValidationChangeImsiGivesTheNewestBasicAucRowAndOtherActiveServices() throws Exception {
        subscriptions();
        // The newer BASIC-AUC row S1, in state 0, is picked over the older S4 and reported as
        // Deactivated, while CLIP comes from S2. Rows are compared as a set.
        ProcessContext context = runWith(CHANGE_OUTPUTS, "QueryValidationChangeImsi", "param0=454", "param1=852");
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals(Map.of("CLIP", "Activated", "BASIC-AUC", "Deactivated"), context.getAttribute("services"));
        assertEquals(Set.of("S1", "S2"), new TreeSet<String>(sids(context.getAttribute("rows"))));
    }

    @Test
    void queryValidationChangeOrgMapsTheServicesOfThePair() throws Exception {
        subscriptions();
        // The five outputs land one place later here. subtype gets an empty string, the services
        // slot gets "1", the imsi slot gets the service map and the rows slot gets the IMSI.
        ProcessContext context = runWith(CHANGE_OUTPUTS, "QueryValidationChange_ORG", "param0=454", "param1=852");
        assertEquals(List.of(), context.getErrors());
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals("", context.getAttribute("subtype"));
        assertEquals("1", context.getAttribute("services"));
        assertEquals(Map.of("CLIP", "Activated", "BASIC-AUC", "Activated"), context.getAttribute("imsi"));
        assertEquals("454", context.getAttribute("rows"));
    }

    @Test
    void aRowInState2IsActivated() throws Exception {
        // A CLIP row in state 2 counts as active for every node. The BASIC-AUC row in state 3 is
        // left out by Change and Change_ORG, shown as Deactivated by ChangeImsi and shown as
        // Activated by Deletion.
        subscription("S1", "CLIP", "N1", "852", "454", 2, "18-12-2026 10:00:00");
        subscription("S2", "BASIC-AUC", "N1", "852", "454", 3, "18-12-2026 10:00:00");
        assertEquals(Map.of("CLIP", "Activated"),
                runWith(CHANGE_OUTPUTS, "QueryValidationChange", "param0=454", "param1=852").getAttribute("services"));
        assertEquals(Map.of("CLIP", "Activated"),
                runWith(CHANGE_OUTPUTS, "QueryValidationChange_ORG", "param0=454", "param1=852").getAttribute("imsi"));
        assertEquals(Map.of("CLIP", "Activated", "BASIC-AUC", "Deactivated"),
                runWith(CHANGE_OUTPUTS, "QueryValidationChangeImsi", "param0=454", "param1=852").getAttribute("services"));
        assertEquals(Map.of("CLIP", "Activated", "BASIC-AUC", "Activated"),
                runWith(CHANGE_OUTPUTS, "QueryValidationDeletion", "param0=454", "param1=852").getAttribute("services"));
    }

    @Test
    void aNodeEnteredAgainGivesOnlyTheNewPairsResult() throws Exception {
        subscriptions();
        nmsData();
        // Each node instance is run twice with different pairs. The second result must hold only
        // the second pair's values, so nothing from the first run may carry over: 853/455 has just
        // S3 CLIP in NMSDATA and S5 CLIP (code N5) in HGC_SUBSCRIPTION.
        QuerySubInfoMap subInfo = new QuerySubInfoMap();
        NodeRunner.run(subInfo, "param0=454", "param1=852", "variable=map");
        assertEquals(Map.of("CLIP", "1"), NodeRunner.run(subInfo, "param0=455", "param1=853", "variable=map").getAttribute("map"));
        QueryServicesFromSubscriptionArray fromArray = new QueryServicesFromSubscriptionArray();
        NodeRunner.run(fromArray, "p_subscription_array=a,b,c,d,e,f,852", "variable1=services", "variable2=codes");
        ProcessContext context = NodeRunner.run(fromArray, "p_subscription_array=a,b,c,d,e,f,853", "variable1=services", "variable2=codes");
        assertEquals(List.of("CLIP"), context.getAttribute("services"));
        assertEquals(List.of("N5"), context.getAttribute("codes"));
        QueryServiceByMSISDN byMsisdn = new QueryServiceByMSISDN();
        NodeRunner.run(byMsisdn, "param0=852", "outputvar0=services", "outputvar1=codes");
        assertEquals(List.of("CLIP"), NodeRunner.run(byMsisdn, "param0=853", "outputvar0=services", "outputvar1=codes").getAttribute("services"));
        QueryValidationChange change = new QueryValidationChange();
        NodeRunner.run(change, "param0=454", "param1=852", "outputvar2=services");
        assertEquals(Map.of("CLIP", "Activated"), NodeRunner.run(change, "param0=455", "param1=853", "outputvar2=services").getAttribute("services"));
    }

    @Test
    void queryValidationDeletionGivesThePairsRowsInState1To3() throws Exception {
        subscriptions();
        // Deletion takes states 1 to 3, so S2, S3 and S4 are included, and S1 in state 0 is not.
        ProcessContext context = runWith(CHANGE_OUTPUTS, "QueryValidationDeletion", "param0=454", "param1=852");
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals(Map.of("CLIP", "Activated", "CLIR", "Activated", "BASIC-AUC", "Activated"), context.getAttribute("services"));
        assertEquals(List.of("S2", "S3", "S4"), sids(context.getAttribute("rows")));
    }

    @Test
    void queryValidationDeleteAcceptsAnActivePair() throws Exception {
        subscriptions();
        // A pair with active rows passes the delete validation with STATUS=0 and an empty list.
        ProcessContext context = run("QueryValidationDelete", "variable0=order", "outputvar0=status", "outputvar1=list",
                "--order", "454", "852", CLIP_AND_CLIR);
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals(List.of(), context.getAttribute("list"));
    }

    @Test
    void queryValidationCreateGivesTheServicesStillFree() throws Exception {
        subscriptions();
        tokens();
        // CLIP is already held by S2 in state 1, so only CLIR is reported free. The rows output
        // holds S3, the CLIR row in state 3.
        ProcessContext context = run("QueryValidationCreate", "variable0=order", "outputvar0=status", "outputvar1=rows",
                "outputvar2=free", "--order", "454", "852", CLIP_AND_CLIR);
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals(List.of("S3"), sids(context.getAttribute("rows")));
        assertEquals("CLIR", context.getAttribute("free"));
    }

    @Test
    void queryValidationCreateOrgRefusesAPairInUse() throws Exception {
        subscriptions();
        // Pair 455/853 has S5 in state 1, so the create is refused with STATUS=4 and no rows.
        ProcessContext context = run("QueryValidationCreate_ORG", "variable0=order", "outputvar0=status", "outputvar1=rows",
                "--order", "455", "853", CLIP_AND_CLIR);
        assertEquals("STATUS=4, Description=IMSI: 455 has been assigned to MSISDN: 853", context.getAttribute("status"));
        assertEquals(List.of(), context.getAttribute("rows"));
    }

    @Test
    void queryValidationCreateNewGivesTheServicesStillFree() throws Exception {
        subscriptions();
        tokens();
        // This variant puts the free services in outputvar1 and the rows in outputvar2. Rows are
        // compared as a set: S2 and S3.
        ProcessContext context = run("QueryValidationCreate_new", "variable0=order", "outputvar0=status", "outputvar1=free",
                "outputvar2=rows", "--order", "454", "852", CLIP_AND_CLIR);
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals("CLIR", context.getAttribute("free"));
        assertEquals(Set.of("S2", "S3"), new TreeSet<String>(sids(context.getAttribute("rows"))));
    }

    @Test
    void rowsInState1Or2ConflictWhile0And3And9DoNot() throws Exception {
        tokens();
        // The table is cleared each round so exactly one CLIP row, in the given state, exists.
        // Only states 1 and 2 make the pair count as assigned.
        for (int state : new int[] {0, 1, 2, 3, 9}) {
            execute("delete from HGC_SUBSCRIPTION");
            subscription("S1", "CLIP", "N1", "852", "454", state, "18-12-2026 10:00:00");
            ProcessContext create = run("QueryValidationCreate", "variable0=order", "outputvar0=status", "outputvar1=rows",
                    "outputvar2=free", "--order", "454", "852", "PsNetCode:GSM|PsServiceType:10|CLIP:Y");
            // The ORG create is given an empty target parameter, so only its pair check is tested.
            ProcessContext createOrg = run("QueryValidationCreate_ORG", "variable0=order", "outputvar0=status",
                    "outputvar1=rows", "--order", "454", "852", "");
            boolean conflict = state == 1 || state == 2;
            String status = conflict ? "STATUS=4, Description=IMSI: 454 has been assigned to MSISDN: 852" : "STATUS=0";
            assertEquals(status, create.getAttribute("status"), "state " + state);
            // When the pair conflicts, no service is free, and free is the empty string rather
            // than null.
            assertEquals(conflict ? "" : "CLIP", create.getAttribute("free"), "state " + state);
            assertEquals(status, createOrg.getAttribute("status"), "state " + state);
        }
    }

    @Test
    void aServiceWhoseMsisdnIsAssignedIsNotFreeForAnotherImsi() throws Exception {
        subscriptions();
        tokens();
        // MSISDN 853 is held by S5 with IMSI 455, so an order for IMSI 999 is refused and the
        // message names 455.
        ProcessContext context = run("QueryValidationCreate", "variable0=order", "outputvar0=status", "outputvar1=rows",
                "outputvar2=free", "--order", "999", "853", "PsNetCode:GSM|PsServiceType:10|CLIP:Y");
        assertEquals("STATUS=4, Description=MSISDN: 853 has been assigned to IMSI: 455", context.getAttribute("status"));
        assertEquals("", context.getAttribute("free"));
    }

    @Test
    void theTargetParameterTokenGivesTheServicesThroughTheTokenConfig() throws Exception {
        tokens();
        // With no subscriptions seeded, all three tokens resolve to free services. The free list
        // is compared as a set because its order is not fixed.
        ProcessContext context = run("QueryValidationCreate", "variable0=order", "outputvar0=status", "outputvar1=rows",
                "outputvar2=free", "--order", "454", "852", CLIP_AND_CLIR + ";PsNetCode:LTE|PsServiceType:150|VOLTE:Y");
        assertEquals("STATUS=0", context.getAttribute("status"));
        assertEquals(Set.of("CLIP", "CLIR", "VOLTE"), names(context.getAttribute("free")));
    }

    @Test
    void noRowsFoundGivesTheNodesMessage() throws Exception {
        subscriptions();
        // When no rows match, each output gets this message string instead of a list.
        String message = "no services and resources are there for particular msisdn 999";
        ProcessContext byMsisdn = run("QueryServiceByMSISDN", "param0=999", "outputvar0=services", "outputvar1=codes");
        assertEquals(message, byMsisdn.getAttribute("services"));
        assertEquals(message, byMsisdn.getAttribute("codes"));
        assertEquals(message, run("QueryServiceListByMSISDN", "p_subscription_array=a,b,c,d,e,f,999",
                "p_product_map=products").getAttribute("products"));
        assertEquals(message, run("QueryServicesFromSubscriptionArray", "p_subscription_array=a,b,c,d,e,f,999",
                "variable1=services", "variable2=codes").getAttribute("codes"));

        // Pair 455/852 matches no row, so these nodes report not assigned, leave subtype null and
        // return an empty row array.
        String notAssigned = "STATUS=4, Description=MSISDN: 852 has not been assigned to IMSI: 455";
        for (String node : List.of("QueryValidationChange", "QueryValidationChangeImsi", "QueryValidationDeletion")) {
            ProcessContext context = runWith(CHANGE_OUTPUTS, node, "param0=455", "param1=852");
            assertEquals(notAssigned, context.getAttribute("status"), node);
            assertEquals(null, context.getAttribute("subtype"), node);
            assertEquals(List.of(), sids(context.getAttribute("rows")), node);
        }
        assertEquals(notAssigned, runWith(CHANGE_OUTPUTS, "QueryValidationChange_ORG", "param0=455", "param1=852")
                .getAttribute("status"));
        // The delete node words the same miss the other way round, naming the IMSI first.
        assertEquals("STATUS=4, Description=IMSI: 455 has not been assigned to MSISDN: 852", run("QueryValidationDelete",
                "variable0=order", "outputvar0=status", "--order", "455", "852", "").getAttribute("status"));
    }
}
