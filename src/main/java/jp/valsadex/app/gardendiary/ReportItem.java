/*
 * A data row for DailyReportAdapter. category picks the icons and severity picks the text colour;
 * iconRes is read only for PARTY_REPORT. The constructor defaults are OTHER, INFORMATION, 0, an
 * empty title and 0.
 */
package jp.valsadex.app.gardendiary;

class ReportItem {
	public enum Severity {
		INFORMATION,
		WARNING,
		DANGER,
		MAX,
	}
	public enum ReportCategory {
		OTHER,
		PARTY_COST_GOLD,
		PARTY_COST_FOOD,
		GARDEN_COST_GOLD,
		GARDEN_COST_FOOD,

		PARTY_REPORT,
		GARDEN_REPORT,
		BIRTHDAY_REPORT,

		MAX,
	}
	ReportCategory category;
	Severity severity;
	int amount;
	String title;
	int iconRes;
	public ReportItem() {
		this.category = ReportCategory.OTHER;
		this.severity = Severity.INFORMATION;
		this.amount = 0;
		this.title = "";
		this.iconRes = 0;
	}
}
