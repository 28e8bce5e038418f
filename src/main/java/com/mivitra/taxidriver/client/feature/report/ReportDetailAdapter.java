/*
 * Binds each Report in a list to a row inflated from item_report_detail. It fills in the row's
 * date, booking id, payment label and money amounts, formatting each amount through NumberUtils
 * with the report's own currency code. A ReportTotal given through setReportModel decides which
 * optional fee rows stay visible, and a fleet setting read from FleetInfoDB decides the
 * transaction-fee row, so setReportModel must run before the list first draws rows. Each row
 * caches its views in a RegardingTypeHolder stored as the view tag. The paid-by text comes from
 * getPaidByResId, which maps the report's raw status or payment string to a string resource.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.ReportTotal;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.util.List;

public class ReportDetailAdapter extends ArrayAdapter<Report> {

	/**
	 * Used to inflate rows, format dates and look up FleetInfoDB; getView casts it to Activity, so
	 * the adapter must be built with an Activity context.
	 */
	private Context context;
	/**
	 * Null until setReportModel is called; getView reads its flags on every bind, so binding a row
	 * before it is set throws NullPointerException.
	 */
	private ReportTotal reportTotal;

	public ReportDetailAdapter(Context context,
							   List<Report> list) {
		// Resource id 0 is passed because getView inflates its own layout instead of using
		// ArrayAdapter's default single-text-view row.
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RegardingTypeHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and
		// every view is looked up once and cached in a new holder, sparing later binds the
		// findViewById calls.
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_report_detail, parent, false);

			holder = new RegardingTypeHolder();

			holder.tvDate = (TextView) convertView.findViewById(R.id.tvItemDate);
			holder.tvBookId = (TextView) convertView.findViewById(R.id.tvItemNoReceipt);
			holder.tvFare = (TextView) convertView.findViewById(R.id.tvItemFare);
			holder.tvPromo = (TextView) convertView.findViewById(R.id.tvItemPromo);
			holder.tvBookingFee = (TextView) convertView.findViewById(R.id.tvItemBFee);
			holder.tvTotal = (TextView) convertView.findViewById(R.id.tvItemTotal);
			holder.tvTraffic = (TextView) convertView.findViewById(R.id.tvItemTraffic);
			holder.tvRush = (TextView) convertView.findViewById(R.id.tvItemRush);
			holder.tvTip = (TextView) convertView.findViewById(R.id.tvItemTip);
			holder.tvSurcharge = (TextView) convertView.findViewById(R.id.tvItemSur);
			holder.tvPaidBy = (TextView) convertView.findViewById(R.id.tvItemPaidby);
			holder.tvOtherFees = (TextView) convertView.findViewById(R.id.tvItemOtherFees);
			holder.tvTechFee = (TextView) convertView.findViewById(R.id.tvItemTechFee);
			holder.tvTax = (TextView) convertView.findViewById(R.id.tvItemTax);
			holder.tvSubtotal = (TextView) convertView.findViewById(R.id.tvItemSubtotal);
			holder.tvMeetDriver = (TextView) convertView.findViewById(R.id.tvItemMeetDriver);
			holder.tvNetEarning = (TextView) convertView.findViewById(R.id.tvItemNetEarning);
			holder.tvRidePay = (TextView) convertView.findViewById(R.id.tvItemRidePay);
			holder.tvGrossEarning = (TextView) convertView.findViewById(R.id.tvItemGrossEarning);
			holder.tvTransactionFee = (TextView) convertView.findViewById(R.id.tvItemTransactionFee);
			holder.tvTollFee = (TextView) convertView.findViewById(R.id.tvItemTollFee);

			// Each v-prefixed view is paired with one optional amount and is set to GONE together
			// with that amount's text view when the fee is switched off.
			holder.vTechFee = convertView.findViewById(R.id.vTF);

			holder.vSurcharge = convertView.findViewById(R.id.vSur);

			holder.vTax = convertView.findViewById(R.id.vTa);

			holder.vHeavyTraffic = convertView.findViewById(R.id.vHv);

			holder.vOtherFee = convertView.findViewById(R.id.vOt);

			holder.vRushHour = convertView.findViewById(R.id.vRh);

			holder.vMeet = convertView.findViewById(R.id.vMeet);

			holder.vTip = convertView.findViewById(R.id.vTip);

			holder.vTransactionFee = convertView.findViewById(R.id.vItemTSF);

			holder.vTollFee = convertView.findViewById(R.id.vTollF);

			convertView.setTag(holder);
		} else {
			// The cast holds because every row this adapter inflates is tagged with a
			// RegardingTypeHolder before it is returned.
			holder = (RegardingTypeHolder) convertView.getTag();
		}

		Report item = getItem(position);

		double tip = item.getTip();
		double fare = item.getFare();
		double partnerCommission = item.getPartnerCommission();
		double rushHour = item.getRushHour();
		double heavyTraffic = item.getHeavyTraffic();
		double promoAmount = item.getPromoAmount();
		double airportSurcharge = item.getAirportSurcharge();
		double total = item.getTotal();
		double meetDriverFee = item.getMeetDriverFee();
		double netEarning = item.getNetEarning();
		double ridePayment = item.getRidePayment();
		double grossEarning = item.getGrossEarning();
		double transactionFee = item.getTransactionFee();
		double tollFee = item.getTollFee();
		String currencyISO = item.getCurrencyISO();

		// The completed time is formatted through DateUtils, which receives the context alongside
		// the value.
		holder.tvDate.setText(DateUtils.formatDateReport(item.getCompletedTime(),context));
		
		holder.tvBookId.setText(item.getBookId());
		// fare
		holder.tvFare.setText(NumberUtils.roundNumberNoISO(currencyISO,fare));

		// booking fee
		holder.tvBookingFee.setText(NumberUtils.roundNumberNoISO(currencyISO, partnerCommission));

		//promo fee
		holder.tvPromo.setText(NumberUtils.roundNumberNoISO(currencyISO, promoAmount));

		//total
		holder.tvTotal.setText(NumberUtils.roundNumberNoISO(currencyISO, total));

		//Traffic fee
		holder.tvTraffic.setText(NumberUtils.roundNumberNoISO(currencyISO, heavyTraffic));

		//rush
		holder.tvRush.setText(NumberUtils.roundNumberNoISO(currencyISO, rushHour));

		//airport surcharge
		holder.tvSurcharge.setText(NumberUtils.roundNumberNoISO(currencyISO, airportSurcharge));

		//paidby

		holder.tvPaidBy.setText(getPaidByResId(item.getPaidBy()));

		//fee other
		holder.tvOtherFees.setText(NumberUtils.roundNumberNoISO(currencyISO, item.getOtherFee()));

		//meet and greet driver
		holder.tvMeetDriver.setText(NumberUtils.roundNumberNoISO(currencyISO, meetDriverFee));

		//Net earning
		holder.tvNetEarning.setText(NumberUtils.roundNumberNoISO(currencyISO, netEarning));

		//ride payment
		holder.tvRidePay.setText(NumberUtils.roundNumberNoISO(currencyISO, ridePayment));

		//gross earning
		holder.tvGrossEarning.setText(NumberUtils.roundNumberNoISO(currencyISO, grossEarning));

		// transaction fee
		if (FleetInfoDB.getInstance(context).isShowTransactionFee()) {
			// The fleet-wide setting is read from FleetInfoDB on each bind; when it is off, both
			// the label view and the amount collapse with GONE, so the row takes no space.
			holder.tvTransactionFee.setText(NumberUtils.roundNumberNoISO(currencyISO, transactionFee));
		} else {
			holder.vTransactionFee.setVisibility(View.GONE);
			holder.tvTransactionFee.setVisibility(View.GONE);
		}

		// tech fee
		if (item.isTechFeeActive()) {
			// rows are recycled, so restore visibility hidden for an earlier item
			holder.vTechFee.setVisibility(View.VISIBLE);
			holder.tvTechFee.setVisibility(View.VISIBLE);
			holder.tvTechFee.setText(NumberUtils.roundNumberNoISO(currencyISO, item.getTechFee()));
		} else {
			holder.vTechFee.setVisibility(View.GONE);
			holder.tvTechFee.setVisibility(View.GONE);
		}

		// Each block from here on rewrites the amount already set above when its ReportTotal flag
		// is on, and otherwise collapses the label and amount. The flags come from the report
		// totals rather than from the item, so a fee column is shown or hidden the same way for
		// all rows.
		if (reportTotal.isAirportActive()) {
			holder.tvSurcharge.setText(NumberUtils.roundNumberNoISO(currencyISO, airportSurcharge));
		} else {
			holder.vSurcharge.setVisibility(View.GONE);
			holder.tvSurcharge.setVisibility(View.GONE);
		}

		if (reportTotal.isTaxActive()) {
			holder.tvTax.setText(NumberUtils.roundNumberNoISO(currencyISO, item.getTax()));
		} else {
			holder.vTax.setVisibility(View.GONE);
			holder.tvTax.setVisibility(View.GONE);
		}

		if (reportTotal.isHeavyTrafficActive()) {
			holder.tvTraffic.setText(NumberUtils.roundNumberNoISO(currencyISO, heavyTraffic));
		} else {
			holder.vHeavyTraffic.setVisibility(View.GONE);
			holder.tvTraffic.setVisibility(View.GONE);
		}

		if (reportTotal.isOtherFeeActive()) {
			holder.tvOtherFees.setText(NumberUtils.roundNumberNoISO(currencyISO, item.getOtherFee()));
		} else {
			holder.vOtherFee.setVisibility(View.GONE);
			holder.tvOtherFees.setVisibility(View.GONE);
		}

		if (reportTotal.isRushHourActive()) {
			holder.tvRush.setText(NumberUtils.roundNumberNoISO(currencyISO, rushHour));
		} else {
			holder.vRushHour.setVisibility(View.GONE);
			holder.tvRush.setVisibility(View.GONE);
		}

		if (reportTotal.isMeetDriverActive()) {
			holder.tvMeetDriver.setText(NumberUtils.roundNumberNoISO(currencyISO, meetDriverFee));
		} else {
			holder.vMeet.setVisibility(View.GONE);
			holder.tvMeetDriver.setVisibility(View.GONE);
		}

		if (reportTotal.isTipActive()) {
			holder.tvTip.setText(NumberUtils.roundNumberNoISO(currencyISO, tip));
		} else {
			holder.vTip.setVisibility(View.GONE);
			holder.tvTip.setVisibility(View.GONE);
		}

		if (reportTotal.isTollFeeActive()) {
			holder.tvTollFee.setText(NumberUtils.roundNumberNoISO(currencyISO, tollFee));
		} else {
			holder.vTollFee.setVisibility(View.GONE);
			holder.tvTollFee.setVisibility(View.GONE);
		}

		// Tax text is set whatever isTaxActive returns; when that flag is off, the view is already
		// GONE, so the text is not seen.
		holder.tvTax.setText(NumberUtils.roundNumberNoISO(currencyISO, item.getTax()));

		// set subtotal
		holder.tvSubtotal.setText(NumberUtils.roundNumberNoISO(currencyISO,item.getSubTotal()));

		//End set subtotal
		return convertView;
	}

	/**
	 * Matches the raw paid-by string exactly and case-sensitively, so several payment kinds can
	 * share one label. For example, "External card" and "B2BTerminal" both resolve to
	 * R.string.fleet_card. Any value not listed, such as "Voucher", falls through to
	 * R.string.complete, and a null paidBy makes the String switch throw NullPointerException.
	 */
	private int getPaidByResId (String paidBy) {
		int resKey;
		switch (paidBy) {
			case "No show":
				resKey = R.string.noshow;
				break;
			case "Canceled by passenger":
				resKey = R.string.canceled_by_passenger;
				break;
			case "Canceled by driver":
				resKey = R.string.canceled_by_driver;
				break;
			case "Canceled by dispatch":
				resKey = R.string.cancel_by_dispatch;
				break;
			case "Incident":
				resKey = R.string.incident;
				break;
			case "Canceled by CC":
				resKey = R.string.canceled_by_cc;
				break;
			case "Canceled by partner":
				resKey = R.string.canceled_by_partner;
				break;
			case "Canceled by mDispatcher":
				resKey = R.string.cancel_by_mdispatch;
				break;
			case "Cash":
				resKey = R.string.text_cash;
				break;
			case "Credit":
				resKey = R.string.personal_card;
				break;
			case "Direct billing":
				resKey = R.string.direct_billing;
				break;
			case "mDispatcher card":
				resKey = R.string.mDispatcher_card;
				break;
			case "Fleet card":
			case "External card":
			case "B2BTerminal":
				resKey = R.string.fleet_card;
				break;
			case "Corporate card":
				resKey = R.string.corporate_card;
				break;
			case "Canceled by Corporate Admin":
				resKey = R.string.corp_cancel;
				break;
			case "Prepaid":
			case "Corporate prepaid":
				resKey = R.string.corporate_prepaid;
				break;
			case "AirPay":
				resKey = R.string.completed_air_pay;
				break;
			default:
				resKey = R.string.complete;
				break;
		}

		return resKey;
	}

	/**
	 * Sets the report totals that decide which fee rows are shown.
	 */
	public void setReportModel(ReportTotal reportTotal) {
		// Only stores the reference; rows already drawn are not rebound here, so new flags apply
		// only to rows bound after this call.
		this.reportTotal = reportTotal;
	}

	/**
	 * View holder for a report row.
	 */
	public class RegardingTypeHolder {

		// @formatter:off
		TextView tvDate;
		/**
		 * Each field caches one TextView found when the row was first inflated and is filled on
		 * every bind with the current item's values.
		 */
		TextView tvBookId; 
		TextView tvFare;
		TextView tvSurcharge;
		TextView tvRush;
		TextView tvTraffic;
		TextView tvTip; 
		TextView tvPaidBy; 
		TextView tvPromo; 
		TextView tvBookingFee;
		TextView tvOtherFees;
		TextView tvTechFee;
		TextView tvTax;
		TextView tvSubtotal; 
		TextView tvTotal;
		TextView tvMeetDriver;
		TextView tvNetEarning; 
		TextView tvRidePay;
		TextView tvGrossEarning;
		TextView tvTransactionFee;
		TextView tvTollFee;

		/**
		 * Label or container views for the optional fee rows, kept so getView can hide them
		 * together with their matching text views.
		 */
		View vTechFee;
		View vSurcharge;
		View vTax;
		View vHeavyTraffic;
		View vOtherFee;
		View vRushHour;
		View vMeet;
		View vTip;
		View vTransactionFee;
		View vTollFee;
		// @formatter:on
	}

}
