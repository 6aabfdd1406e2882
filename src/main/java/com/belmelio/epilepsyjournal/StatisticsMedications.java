/*
 * Turns medication dose histories and seizure records into month-by-month chart arrays and into
 * seizure rates for each stretch of unchanged therapy, kept in one shared instance. The shared
 * state only lines up when calls follow this order. resetStats clears everything. A first
 * addMedicationList, while mTherapyArray is null, gathers every dose-change date. initTherapyArray
 * sorts those dates and sizes the per-period counters. addSeizure fills the month buckets and
 * period counters. initSeizureRecords flips the buckets to oldest-first and builds the therapy
 * periods. A second addMedicationList then attaches medicines to those periods and builds
 * graphSize-long dose timelines.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatisticsMedications {
    /**
     * First day of the earliest charted month, stored as one second before its midnight, which is
     * the previous day at 23:59:59; getStartDate adds two seconds back.
     */
    private Calendar startDate;
    /**
     * One dose timeline per pharmaceutical medication whose dose entries all parsed.
     */
    private ArrayList<MedicationTimeline> mMedicationDoses;
    /**
     * Every date on which some medication's dose began, changed or ended; after initTherapyArray
     * each date is unique and sorted, and each neighbouring pair bounds one therapy period.
     */
    private ArrayList<Date> therapyChanges;
    private ArrayList<TherapyItem> therapyItems;
    /**
     * Seizure totals per charted month, oldest month first, filled by initSeizureRecords.
     */
    private int[] mSeizureAllArray;
    /**
     * Per-month seizure counts split by type, with columns in the order of mSeizureTypes.
     */
    private int[][] mSeizureArray;
    private String[] mSeizureTypes;
    /**
     * Seizure count for each therapy period; null marks the first medication pass, when change
     * dates are still being collected.
     */
    private int[] mTherapyArray;
    /**
     * Seizures per day of each kept therapy period, scaled by multiplier.
     */
    private float[] mTherapyEffectiveness;
    /**
     * Number of days per rate unit, which is 1, 7 or 28, chosen so the lowest non-zero rate reads
     * as more than one.
     */
    private int multiplier;

    private static StatisticsMedications statsMed;

    /**
     * Fewest months the chart ever shows, because resetStats pre-creates this many buckets.
     */
    public static int MIN_MONTH = 12;
    /**
     * Month buckets counted backwards, where index 0 is the current month; each array holds the
     * total at 0 and then one count per seizure type.
     */
    private List<int[]> allSeizures;
    private int graphSize;

    public static synchronized StatisticsMedications getInstance(Context context){
        if (statsMed == null) {
            statsMed = new StatisticsMedications(context);
        }
        return statsMed;
    }

    private StatisticsMedications(Context context) {
        startDate = Calendar.getInstance();
        // Going back MIN_MONTH-1 months makes the window include the current month; with 12 in
        // June, the window starts the previous July.
        startDate.add(Calendar.MONTH, 1-MIN_MONTH);
        startDate.set(Calendar.DATE,1);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND,-1);
    }

    /**
     * Each pair of neighbouring change dates becomes a TherapyItem, unless it spans one day or
     * less. Because such short periods are skipped, mTherapyEffectiveness follows therapyItems,
     * not mTherapyArray indexes.
     */
    private void initializeTherapies(){
        Calendar c1;
        Calendar c2;
        long diff;
        int dateDiff;
        ArrayList<Float> tempTherapyEffectiveness=new ArrayList<>();
        float minTherapyEffectiveness=Integer.MAX_VALUE;

        for(int i=0;i<therapyChanges.size()-1;i++){
            c1=Calendar.getInstance();
            c1.setTime(therapyChanges.get(i+1));
            c2=Calendar.getInstance();
            c2.setTime(therapyChanges.get(i));
            diff=c1.getTimeInMillis()-c2.getTimeInMillis();
            dateDiff=(int)TimeUnit.MILLISECONDS.toDays(diff);


            if(mTherapyArray!=null && dateDiff>1) {
                float dayBased = (float)(mTherapyArray[i])/dateDiff;
                tempTherapyEffectiveness.add(dayBased);

                // Only positive rates compete for the minimum, so a seizure-free period cannot
                // force the 28-day unit; if no rate is positive, the MAX_VALUE start keeps
                // multiplier at 1.
                if (dayBased > 0 && dayBased < minTherapyEffectiveness){
                    minTherapyEffectiveness = dayBased;
                }

                therapyItems.add(new TherapyItem(dayBased, mTherapyArray[i], dateDiff,c2.getTime(),c1.getTime()));
            }
        }

        // Example: if the lowest rate is 6 seizures over 30 days, that is 0.2 per day; 0.2*7=1.4>1
        // picks 7, and that period shows 1.4. A lowest rate of 0.1 gives 0.7, which picks 28.
        if(minTherapyEffectiveness>=1) {
            multiplier=1;
        }else if(minTherapyEffectiveness<1 &&
                minTherapyEffectiveness * 7 > 1) {
            multiplier=7;
        }else{
            multiplier=28;
        }
        if(therapyItems.size()>0) {
            // The latest period usually ends at the "tomorrow" date that addMedication gives
            // open-ended medications, so one day is taken off its end.
            therapyItems.get(therapyItems.size() - 1).removeOneDay();
        }
        mTherapyEffectiveness=new float[therapyItems.size()];
        for(int i=0;i<tempTherapyEffectiveness.size();i++){
            mTherapyEffectiveness[i]=(tempTherapyEffectiveness.get(i)==null?0:tempTherapyEffectiveness.get(i)*multiplier);
        }
    }

    /**
     * Starts from the earlier date and steps forward a month at a time until it is no longer
     * before the later one, then returns steps minus one. Example: 15 Mar to 10 Jun steps to 15
     * Apr, 15 May and 15 Jun, which is 3, so it returns 2. Equal dates return -1. A null second
     * date means now.
     */
    public static int monthsBetween(Date d1, @Nullable Date d2) {
        Calendar cal = Calendar.getInstance();
        if(d2==null){
            d2=cal.getTime();
        }
        if (d1.before(d2)) {
            cal.setTime(d1);
            d1=d2;
        } else {
            cal.setTime(d2);
        }
        int months = 0;
        // Each step keeps the earlier date's day of month where the month has it, so a 31st
        // does not drift down to the 28th after February.
        int day = cal.get(Calendar.DATE);
        while (cal.getTime().before(d1)) {
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DATE, Math.min(day, cal.getActualMaximum(Calendar.DATE)));
            months++;
        }
        return months-1;
    }

    private int therapyGraphSize(){
        // n change dates bound n-1 periods; an empty list gives 0, not -1.
        return (therapyChanges.size()==0?0:therapyChanges.size()-1);
    }

    /**
     * Only pharmaceutical items with a start time and non-blank start are used. The dose text is a
     * "¶"-separated list of "dose§date" entries; a bare dose means it holds from the start time.
     */
    public void addMedication(MedicationItem item){
        if(item.getType()!=MedicationItem.PHARMA_MEDS){
            return;
        }
        String[] doses, currentDose;
        Calendar cal,cal1, cal2;

        if((item.getStartTime()==null || item.getEndTime()==null) ||
                (item.getStartTime().equals(" ") || item.getStartTime().equals(""))){
            return;
        }
        ArrayList<MedicationDose> medicationDose = new ArrayList<>();

        boolean validDoses = true;

        doses=item.getDose().split("¶");
        for(int i=0;i<doses.length;i++){
            currentDose=doses[i].split("§");
            if(currentDose.length==0){
                continue;
            }
            MedicationDose thisDose;

            if(currentDose.length ==1){
                thisDose=new MedicationDose(item.getStartTime(),currentDose[0]);
            }else{
                thisDose = new MedicationDose(currentDose[1],currentDose[0]);
            }
            validDoses &= thisDose.isValidDose();
            medicationDose.add(thisDose);
        }


        String dEnd;
        // A blank end means still taken, so tomorrow stands in as the end, which keeps today
        // inside the last interval.
        if(item.getEndTime().equals("") ||item.getEndTime().equals(" ")){
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            dEnd = Statistics.recordDateFormat.format(c.getTime());
        }else{
            dEnd= item.getEndTime();
        }

        if(medicationDose.size()==0){
            return;
        }

        // End marker with dose "-1"; it bounds the last dose interval.
        MedicationDose lastEntry = new MedicationDose(dEnd,"-1");
        medicationDose.add(lastEntry);

        // First pass only: every dose date, including the end marker, becomes a therapy change,
        // even for medications ending before the window.
        if(mTherapyArray==null) {
            for (MedicationDose dd : medicationDose) {
                cal = Calendar.getInstance();
                cal.setTime(dd.getDate());
                therapyChanges.add(cal.getTime());
            }
        }

        // Medications that ended before the charted window add nothing beyond their change dates.
        if(lastEntry.getDate().before(startDate.getTime())){
            return;
        }

        Collections.sort(medicationDose, new doseDateCompare());
        // After sorting, the latest entry copies the dose before it, so the month holding the end
        // marker shows the last real dose instead of -1.
        medicationDose.get(medicationDose.size()-1).setDose(medicationDose.get(medicationDose.size()-2).getDose());


        // Second pass: a therapy period receives this medication's dose when the period's end,
        // moved to the second before its midnight, falls strictly inside that dose's interval.
        if(mTherapyArray!=null){
            for(int i=0;i<medicationDose.size()-1;i++) {
                cal = Calendar.getInstance();
                cal.setTime(medicationDose.get(i).getDate());
                cal1 = Calendar.getInstance();
                cal1.setTime(medicationDose.get(i+1).getDate());
                for (int j=0;j<therapyItems.size();j++) {
                    cal2=Calendar.getInstance();
                    cal2.setTime(therapyItems.get(j).getStartDate());
                    cal2.set(Calendar.HOUR_OF_DAY,0);
                    cal2.set(Calendar.MINUTE,0);
                    cal2.set(Calendar.SECOND,-1);
                    Calendar cal3=Calendar.getInstance();
                    cal3.setTime(therapyItems.get(j).getEndDate());
                    cal3.set(Calendar.HOUR_OF_DAY,0);
                    cal3.set(Calendar.MINUTE,0);
                    cal3.set(Calendar.SECOND,-1);
                    if (cal.before(cal3) && cal1.after(cal3)) {
                        therapyItems.get(j).addMed(item.getName(),medicationDose.get(i).getDoseString());
                    }
                }
            }
        }

        // Medications with an unparseable dose or date are still listed in therapy periods but get
        // no timeline.
        if(!validDoses){
            return;
        }

        // Entries before the window are pulled to its first instant so they land in month 0.
        for(MedicationDose dd:medicationDose){
            if(dd.getDate().before(this.getStartDate().getTime())){
                dd.setDate(this.getStartDate().getTime());
            }
        }

        float[] valueArray = new float[graphSize];
        Arrays.fill(valueArray,-1);
        cal=Calendar.getInstance();
        cal.setTime(this.getStartDate().getTime());
        float lastDose = -1;

        // For each month, an entry dated in that month sets the dose, and later entries in the
        // same month win because the list is sorted. Months without an entry carry the previous
        // dose, a month after the final entry resets to -1, and months before the first dose stay
        // -1. Example: 100 from Jan 5, 200 from Mar 10, ending Jun 1, gives
        // 100,100,200,200,200,200 and then -1.
        for(int i=0; i<graphSize;i++){
            for(int j=0;j<medicationDose.size();j++) {
                cal1=Calendar.getInstance();
                cal1.setTime(medicationDose.get(j).getDate());
                if (cal.get(Calendar.MONTH)==cal1.get(Calendar.MONTH) && cal.get(Calendar.YEAR)==cal1.get(Calendar.YEAR)){
                    lastDose = medicationDose.get(j).getDose();
                }else if(cal.after(cal1) && j==medicationDose.size()-1) {
                    lastDose = -1;
                }
            }
            valueArray[i]=lastDose;
            cal.add(Calendar.MONTH,1);
        }

        mMedicationDoses.add(new MedicationTimeline(item.getName(),valueArray));
    }

    /**
     * Existing therapy periods are kept, with only their medicine lists cleared, so the second
     * pass can attach medicines to them again.
     */
    public void addMedicationList(ArrayList<MedicationItem> medications){
        if(mMedicationDoses!=null){
            mMedicationDoses.clear();
        }
        if(therapyChanges!=null) {
            therapyChanges.clear();
        }
        for(TherapyItem i:therapyItems){
            i.clearMeds();
        }
        for(MedicationItem m:medications){
            addMedication(m);
        }
    }

    public void addSeizure(String date, String seizureTypes){
        try{
            Date seizureDate = Statistics.recordDateFormat.parse(date);

            Calendar c1,c2,c3;

            // The seizure is counted in the first period whose bounds hold it. The start is moved
            // to minute 0, the end to minute 1 and the seizure to minute 0, second 2. A seizure in
            // the same hour as a change date therefore fits both neighbouring periods, and break
            // gives it to the earlier one.
            for(int i=0;i<therapyGraphSize();i++){
                c1=Calendar.getInstance();
                c1.setTime(therapyChanges.get(i));
                c1.set(Calendar.MINUTE,0);
                c1.set(Calendar.SECOND,0);
                c2 = Calendar.getInstance();
                c2.setTime(therapyChanges.get(i+1));
                c2.set(Calendar.MINUTE,1);
                c2.set(Calendar.SECOND,0);
                c3 = Calendar.getInstance();
                c3.setTime(seizureDate);
                c3.set(Calendar.MINUTE,0);
                c3.set(Calendar.SECOND,2);

                if(c3.getTime().after(c1.getTime()) && c3.getTime().before(c2.getTime())){
                    mTherapyArray[i]++;
                    break;
                }
            }

            // The window grows back to the first of the seizure's month, so older seizures are
            // charted.
            if(seizureDate.before(startDate.getTime())){
                startDate.setTime(seizureDate);
                startDate.set(Calendar.DATE,1);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND,-1);
            }

            // The last day of this month at 23:59:59, used as the fixed point for counting months
            // back.
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MONTH,1);
            now.set(Calendar.DATE,1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND,-1);

            // Example: on 20 Jun, a seizure on 10 Jun gives 0 and one on 31 May gives 1, which is
            // the previous month.
            int current = monthsBetween(seizureDate,now.getTime());

            // Older seizures extend the bucket list with empty months as needed.
            while (allSeizures.size()<=current) {
                allSeizures.add(new int[mSeizureTypes.length+1]);
            }
            int[] tmp = allSeizures.get(current);
            // A single space means no types were given; types are "#"-joined, and each exact label
            // match adds to its column, while the total at index 0 counts every seizure.
            if(!seizureTypes.equals(" ")) {
                String[] sS = seizureTypes.split("#");
                for (int i = 0; i < mSeizureTypes.length; i++) {
                    for (String s : sS) {
                        if (mSeizureTypes[i].equals(s)) {
                            tmp[i + 1]++;
                        }
                    }
                }
            }
            tmp[0]++;
            allSeizures.set(current,tmp);
        }catch (Exception ex){
        }
    }

    public int[] getAllSeizure() {
        return mSeizureAllArray;
    }


    /**
     * Returns the dose text of the latest-dated entry, or " " for null or no entries; undated
     * entries get the epoch date, so any dated entry outranks them.
     */
    public String getCurrentDose(String dose) {
        String[] doses;
        ArrayList<MedicationDose> currentDose = new ArrayList<>();
        if(dose == null) {
            return " ";
        }
        doses = dose.split("¶");
        for(int i=0;i<doses.length;i++){
            String[] elements=doses[i].split("§");
            if(elements.length>1){
                currentDose.add(new MedicationDose(elements[1],elements[0]));
            }else if(elements.length==1){
                currentDose.add(new MedicationDose(Statistics.recordDateFormat.format(new Date(0)),elements[0]));
            }
        }
        Collections.sort(currentDose,new doseDateCompare());
        if(currentDose.size()<1){
            return " ";
        }else{
            return currentDose.get(currentDose.size()-1).getDoseString();
        }
    }


    public int getGraphSize() {
        return graphSize;
    }

    public ArrayList<MedicationTimeline> getMedicationDoses(){
        return mMedicationDoses;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int[][] getSeizure() {
        return mSeizureArray;
    }

    /**
     * selected is indexed like mSeizureTypes. When every type is ticked, the stored total is used,
     * which also covers seizures with no or unknown type; otherwise only the ticked type columns
     * are summed.
     */
    public int[] getSeizureSubSet(boolean selected[]){
        int size = graphSize;
        int count = 0;

        int[] chartResult=new int[size];

        for(int i=0;i<selected.length;i++){
            if(selected[i]){
                count++;
            }
        }

        for(int i=0;i<size;i++){
            if(selected.length==count){
                chartResult[i]+=mSeizureAllArray[i];
            }else{
                for(int j=0;j<mSeizureTypes.length;j++){
                    if(selected[j]){
                        chartResult[i]+=mSeizureArray[i][j];
                    }
                }
            }
        }
        return chartResult;
    }

    /**
     * Returns a copy at 00:00:01 on the window's first day, so callers cannot shift startDate.
     */
    public Calendar getStartDate(){
        Calendar cal= Calendar.getInstance();
        cal.setTime(this.startDate.getTime());

        cal.add(Calendar.SECOND,2);
        return cal;
    }

    /**
     * Flags each month in which a therapy period starts. Example: a window start of 31 Dec
     * 23:59:59 and a start of 10 Feb give monthsBetween 1, the February slot.
     */
    public boolean[] getTherapyChanges(){
        boolean[] tC = new boolean[getGraphSize()];

        for(TherapyItem t:therapyItems){
            if(t.getStartDate().after(startDate.getTime())) {
                tC[monthsBetween(startDate.getTime(), t.getStartDate())] = true;
            }
        }
        return tC;
    }

    public float[] getTherapyEffectiveness() {
        return mTherapyEffectiveness;
    }

    public TherapyItem getTherapyItem(int i){
        return therapyItems.get(i);
    }

    public int getTherapySize() {
        return mTherapyEffectiveness.length;
    }

    /**
     * Bucket i, counted back from now, goes to slot size-1-i, so the arrays run oldest to newest.
     * This must come after all addSeizure calls, because initializeTherapies reads mTherapyArray.
     */
    public void initSeizureRecords(){

        int size=allSeizures.size();
        graphSize=size;
        mSeizureAllArray=new int[size];
        mSeizureArray=new int[size][mSeizureTypes.length];
        for(int i=0;i<allSeizures.size();i++){
            if(allSeizures.get(i)!=null) {
                mSeizureAllArray[allSeizures.size() - i-1] = allSeizures.get(i)[0];
                for (int j = 1; j < mSeizureTypes.length+1; j++) {
                    mSeizureArray[allSeizures.size() - i-1][j-1] = allSeizures.get(i)[j];
                }
            }
        }

        initializeTherapies();
    }

    public void initTherapyArray(){
        // Medications sharing a date would otherwise create zero-length periods; the HashSet drops
        // duplicates, and sorting restores date order.
        HashSet<Date> uniqueDates = new HashSet<>(therapyChanges);
        therapyChanges.clear();
        therapyChanges.addAll(uniqueDates);
        therapyItems.clear();
        Collections.sort(therapyChanges);

        mTherapyArray=new int[therapyGraphSize()];
    }

    /**
     * Resets the window to the default MIN_MONTH months ending now, and null mTherapyArray so the
     * next medication pass collects change dates.
     */
    public void resetStats(String[] seizureTypes){
        Calendar now=Calendar.getInstance();
        startDate.setTime(now.getTime());
        startDate.add(Calendar.MONTH,1-MIN_MONTH);
        startDate.set(Calendar.DATE,1);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND,-1);

        allSeizures = new ArrayList<>();
        mSeizureTypes = seizureTypes;

        for (int i = 0; i< MIN_MONTH; i++) {
            allSeizures.add(new int[mSeizureTypes.length+1]);
        }

        therapyChanges = new ArrayList<>();
        mMedicationDoses = new ArrayList<>();
        therapyItems = new ArrayList<>();
        mTherapyArray=null;
    }

    /**
     * Orders doses by ascending date.
     */
    private class doseDateCompare implements Comparator<MedicationDose> {
        @Override
        public int compare(MedicationDose t1, MedicationDose t2) {
            return (t1.getDate().compareTo(t2.getDate()));
        }
    }

    /**
     * One dose entry; a date that neither the record format nor the diet format can read marks it
     * invalid and leaves date null.
     */
    private class MedicationDose{
        private Date date;
        private float dose;
        private String doseString;
        private boolean validDose = true;

        MedicationDose(String date, String dose) {
            this.dose = interpretDose(dose);
            this.doseString = dose;

            try {
                this.date = Statistics.recordDateFormat.parse(date);
                validDose &= true;
            } catch (Exception e) {
                try {
                    this.date = KetoDietActivity.formatDateDiet.parse(date);
                    validDose &= true;
                } catch (ParseException e1) {
                    validDose &= false;
                }
            }
        }

        /**
         * Keeps only digits and dots, so "12.5 mg" reads 12.5; text with no digits or two dots
         * fails to parse and marks the dose invalid with -1.
         */
        private float interpretDose(String dose){
            if(dose.equals("-1")){
                return -1;
            }

            try{
                validDose &= true;
                dose = dose.replaceAll ("[^\\d.]", "");
                return Float.valueOf(dose);
            } catch (Exception e){
                validDose &= false;
            }

            return -1;
        }

        public Date getDate() {
            return date;
        }

        public float getDose() {
            return dose;
        }

        public String getDoseString() {
            return doseString;
        }

        public boolean isValidDose() {
            return validDose;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setDose(float dose) {
            this.dose = dose;
        }

        public void setValidDose(boolean validDose) {
            this.validDose = validDose;
        }
    }

    /**
     * A medication name with one dose per charted month, where -1 means not taken; selected starts
     * false.
     */
    public class MedicationTimeline {
        protected float[] medicationDose;
        protected String title;
        protected boolean selected;

        MedicationTimeline(String medication, final float[] dose){
            this.title=medication;
            this.medicationDose=dose;
            this.selected = false;
        }

        public float[] getMedicationDose() {
            return medicationDose;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setMedicationDose(float[] medicationDose) {
            this.medicationDose = medicationDose;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * One therapy period: its seizure rate per day, seizure count, length in days and bounds, plus
     * parallel med and dose lists where the same index pairs a medicine with its dose.
     */
    class TherapyItem {
        private float avgSeizure;
        private int totalSeizure;
        private int totalDays;
        private Date startDate;
        private Date endDate;
        private ArrayList<String> med;
        private ArrayList<String> dose;

        TherapyItem(float avgSeizure, int totalSeizure, int totalDays, Date startDate, Date endDate){
            this.avgSeizure = avgSeizure;
            this.totalSeizure = totalSeizure;
            this.totalDays = totalDays;
            this.startDate = startDate;
            this.endDate = endDate;
            this.med=new ArrayList<>();
            this.dose=new ArrayList<>();
        }

        public void addMed(String med, String dose){
            this.med.add(med);
            this.dose.add(dose);
        }

        public void clearMeds(){
            this.med.clear();
            this.dose.clear();
        }

        public float getAvgSeizure() {
            return avgSeizure;
        }

        public ArrayList<String> getDose() {
            return dose;
        }

        public String[] getDoseArray() {
            return dose.toArray(new String[dose.size()]);
        }

        public Date getEndDate() {
            return endDate;
        }

        public ArrayList<String> getMed() {
            return med;
        }

        public String[] getMedArray() {
            return med.toArray(new String[med.size()]);
        }

        /**
         * One "name dose" line per medicine, each ending in a newline.
         */
        public String getMedString() {
            String s = "";

            for(int i=0;i<med.size();i++){
                s=s.concat(med.get(i)+" "+dose.get(i)+"\n");
            }
            return s;
        }

        public Date getStartDate() {
            return startDate;
        }

        public int getTotalDays() {
            return totalDays;
        }

        public int getTotalSeizure() {
            return totalSeizure;
        }

        /**
         * Moves the end back one calendar day by changing the stored Date object in place.
         */
        public void removeOneDay(){
            Calendar c=Calendar.getInstance();
            c.setTime(endDate);
            c.add(Calendar.DATE,-1);
            endDate.setTime(c.getTimeInMillis());
        }
    }
}
