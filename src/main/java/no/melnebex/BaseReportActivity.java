package no.melnebex;

/**
 * The base of the report forms (quick reports, SJA): a BaseHSEQActivity whose send type is chosen
 * through selectSendType() and whose sending is done in sendReportToHseqreports().
 */
public class BaseReportActivity extends BaseHSEQActivity {
}
