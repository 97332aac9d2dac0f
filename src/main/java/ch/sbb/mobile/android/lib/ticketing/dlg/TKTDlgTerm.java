/*
 * Represents one binary node of an expression tree, holding an operator and child expressions, and
 * evaluates the first two children under that operator. Every evaluation goes through
 * evaluateExpression, which encodes its result as a string: a decimal number for arithmetic and
 * "1" or "0" for comparisons and logic. The bool, int and string accessors then convert that
 * string, so the children are evaluated again on each accessor call. Parcelling writes the
 * operator and then the child list, and the Parcel constructor reads them back in that order.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class TKTDlgTerm implements TKTIFExpression {
	private Operator operator;
	private List<TKTIFExpression> exprs = new ArrayList<>();
	
	public enum Operator implements Parcelable {
		EQUAL,
		LESS,
		LESSEQUAL,
		LATER,
		PLUS,
		MINUS,
		MULTIPLY,
		DIVIDE,
		CONTAINS,
		OR,
		AND,
		EQUALDATE,
		FUTUREDATE
		;

		/**
		 * Matches names case-insensitively, so "plus" yields PLUS; an unknown or null name returns
		 * null.
		 */
		public static Operator byName(String name){
			for(Operator op: values()){
				if(op.name().equalsIgnoreCase(name)){
					return op;
				}
			}
			return null;
		}

		/**
		 * android.os.Parcelable implementation
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the ordinal is written, and CREATOR indexes values() with it, so reordering the
			// constants changes what previously parcelled data decodes to.
			dest.writeInt(this.ordinal());
		}

		public static final Parcelable.Creator<Operator> CREATOR = new Parcelable.Creator<Operator>(){

			@Override
			public Operator createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}

			@Override
			public Operator[] newArray(int size) {
				return new Operator[size];
			}
		};
	}

	public TKTDlgTerm(Parcel src){
		// Reads in the order writeToParcel writes: the operator first, then the child list.
		this.operator = src.readParcelable(Operator.class.getClassLoader());
		exprs = new ArrayList<>();
		src.readList(exprs, TKTIFExpression.class.getClassLoader());
	}

	public TKTDlgTerm(String operator){
		setOperator(operator);
	}

	public void setOperator(String operator){
		this.operator = Operator.byName(operator);
	}

	public String getOperator(){
		return this.operator.toString();
	}

	public void addExpr(TKTIFExpression expr){
		this.exprs.add(expr);
	}
	public List<TKTIFExpression> getExprs(){
		return this.exprs;
	}
	/**
	 * Only exprs.get(0) and exprs.get(1) are read, and further children are ignored; a term with
	 * fewer than two children throws IndexOutOfBoundsException here.
	 */
	private String evaluateExpression(Context context){
		String result = "";
		switch (this.operator){
		case PLUS:
			// This is int arithmetic, so overflow wraps and DIVIDE truncates toward zero: 7 / 2
			// gives "3", and a zero divisor throws ArithmeticException.
			result = "" + (exprs.get(0).intOfExpression(context) + exprs.get(1).intOfExpression(context));
			break;
		case MINUS:
			result = "" + (exprs.get(0).intOfExpression(context) - exprs.get(1).intOfExpression(context));
			break;
		case MULTIPLY:
			result = "" + (exprs.get(0).intOfExpression(context) * exprs.get(1).intOfExpression(context));
			break;
		case DIVIDE:
			result = "" + (exprs.get(0).intOfExpression(context) / exprs.get(1).intOfExpression(context));
			break;
		case EQUAL:

			// Compares the children's strings exactly, so "05" and "5" give "0" even though both
			// are numerically 5.
			if(exprs.get(0).stringOfExpression(context).equals(exprs.get(1).stringOfExpression(context))){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case LESS:
			if(exprs.get(0).intOfExpression(context) < exprs.get(1).intOfExpression(context)){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case LESSEQUAL:
			if(exprs.get(0).intOfExpression(context) <= exprs.get(1).intOfExpression(context)){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case CONTAINS:
			if(exprs.get(0).stringOfExpression(context).contains(exprs.get(1).stringOfExpression(context))){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case OR:
			// Java's || short-circuits, so the second child is not evaluated when the first is
			// true; && below likewise skips it when the first is false.
			if(exprs.get(0).boolOfExpression(context) || exprs.get(1).boolOfExpression(context)){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case AND:
			if(exprs.get(0).boolOfExpression(context) && exprs.get(1).boolOfExpression(context)){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case EQUALDATE:
			// Both sides are parsed with the pattern dd.MM.yyyy, so each child must produce a
			// day-first date such as "24.12.2020".
			if(DateFormatUtil.parseDate(exprs.get(0).stringOfExpression(context), "dd.MM.yyyy").equals(DateFormatUtil.parseDate(exprs.get(1).stringOfExpression(context), "dd.MM.yyyy"))){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case FUTUREDATE:
			// after() is strict, so two equal dates give "0".
			if(DateFormatUtil.parseDate(exprs.get(0).stringOfExpression(context), "dd.MM.yyyy").after(DateFormatUtil.parseDate(exprs.get(1).stringOfExpression(context), "dd.MM.yyyy"))){
				result ="1";
			}else{
				result ="0";
			}
			break;
		case LATER:
			// LATER is a numeric greater-than on the children's int values.
			if(exprs.get(0).intOfExpression(context) > exprs.get(1).intOfExpression(context)){
				result ="1";
			}else{
				result ="0";
			}
			break;
		// An operator without a case falls here, returning "", which intOfExpression cannot parse.
		default:
			break;
		}	
		return result;
	}

	@Override
	public boolean boolOfExpression(Context context) {
		String eval = evaluateExpression(context);
		return TKTUtils.booleanOfString(eval);
	}

	@Override
	public int intOfExpression(Context context) {

		// Fails with NumberFormatException when the result is "".
		return Integer.parseInt(evaluateExpression(context), 10);
	}

	@Override
	public String stringOfExpression(Context context) {
		return evaluateExpression(context);
	}

	public String toString(){
		StringBuffer resultString = new StringBuffer();
		// Builds a debugging string that also covers terms with zero or one child.
		if(exprs != null && exprs.size() >=1){
			if(exprs.size() <2){
				resultString.append("(EXPR nur ein Element: " + exprs.get(0).toString() + " " + this.operator.toString() + ")");
			}else{
				resultString.append("(" + exprs.get(0).toString() + " " + this.operator.toString() + " " + exprs.get(1).toString() + ")");
			}
		}else{
			resultString.append("(EXPR null oder <1, mit OP: " + this.operator.toString() + ")");
		}
		return resultString.toString();
	}

	@Override
	public TKTDlgTerm clone() {
		// The operator is re-resolved from its name, and null children are skipped, so a copy can
		// have fewer children than the source.
		TKTDlgTerm term = new TKTDlgTerm(this.operator.name());
		for(TKTIFExpression expr:this.exprs){
			if(expr !=  null){
				term.addExpr(expr.clone());
			}
		}
		return term;

	}

	/**
	 * android.os.Parcelable implementation
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.operator, flags);
		dest.writeList(this.exprs);
	}

	public static final Parcelable.Creator<TKTDlgTerm> CREATOR = new Parcelable.Creator<TKTDlgTerm>(){

		@Override
		public TKTDlgTerm createFromParcel(Parcel source) {
			return new TKTDlgTerm(source);
		}

		@Override
		public TKTDlgTerm[] newArray(int size) {
			return new TKTDlgTerm[size];
		}
	};

}
