package fi.jalrevik.mitax300.mitaxajot;

/**
 * One tariff of the seven buttons. An empty name shows as "---"; a negative number is left out
 * when the tariff is sent, and a tariff never set holds -1 in each.
 */
public class TaksaDesc {
    String name = "";
    int taksaNum = -1;
    int ajo = -1;
    int lahto = -1;
    int lahtoYo = -1;
    int odotus = -1;
    int hidas = -1;
}
