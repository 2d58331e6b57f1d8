/*
 * Holds one product order with customer and business invoice details, built through the nested
 * Builder. The Builder starts from defaults: count 1, unit price from PRICE, and empty strings
 * except a null product name. create() copies these into a new order through the private
 * constructor and adds the total price. Orders expose only getters, so a created order keeps its
 * values when the Builder is changed afterwards.
 */
package com.zenvetia.bcr.worldcard.superstore;

public class PPMarketOrder {

    /**
     * Setters return void, so calls cannot be chained. One Builder can be reused, and each
     * create() yields a separate order.
     */
    public static class Builder {

        private String mProductName;
        private int mProductCount = 1;
        /**
         * Read from PRICE when the Builder is constructed, so later changes to PRICE do not affect
         * an existing Builder.
         */
        private int mProductUnitPrice = PRICE;
        private String mCustomerName = "";
        private String mCustomerPhone = "";
        private boolean mIsNeedBusinessNumber;
        private String mBusinessNumber = "";
        private String mBusinessTitle = "";
        private String mNote = "";
        private String mFamilyStoreNumber = "";
        private String mInfo = "";

        public Builder() {

        }

        public void setProductName(String productName) {

            mProductName = productName;
        }

        public void setProductCount(int productCount) {

            mProductCount = productCount;
        }

        public void setProductUnitPrice(int productUnitPrice) {

            mProductUnitPrice = productUnitPrice;
        }

        public void setCustomerName(String customerName) {

            mCustomerName = customerName;
        }

        public void setCustomerPhone(String customerPhone) {

            mCustomerPhone = customerPhone;
        }

        public void setIsNeedBusinessNumber(boolean isNeedBusinessNumber) {

            mIsNeedBusinessNumber = isNeedBusinessNumber;
        }

        public void setBusinessNumber(String businessNumber) {

            mBusinessNumber = businessNumber;
        }

        /**
         * Stores into the business title field, which is read back through getBusinessTitle.
         */
        public void setBusinessName(String businessName) {

            mBusinessTitle = businessName;
        }

        public void setNote(String note) {

            mNote = note;
        }

        public void setFamilyStoreNumber(String familyStoreNumber) {

            mFamilyStoreNumber = familyStoreNumber;
        }

        /**
         * Info has no Builder getter; it can be read only from the created order.
         */
        public void setInfo (String info) {

            mInfo = info;
        }

        public String getProductName(){

            return mProductName;
        }

        public int getProductUnitPrice(){

            return mProductUnitPrice;
        }

        public int getProductCount(){

            return mProductCount;
        }

        public String getCustomerName(){

            return mCustomerName;
        }

        public String getCustomerPhone(){

            return mCustomerPhone;
        }

        public boolean getIsNeedBusinessNumber(){

            return mIsNeedBusinessNumber;
        }

        public String getBusinessNumber(){

            return mBusinessNumber;
        }

        public String getBusinessTitle(){

            return mBusinessTitle;
        }

        public String getNote(){

            return mNote;
        }

        public String getFamilyStoreNumber(){

            return mFamilyStoreNumber;
        }

        public PPMarketOrder create() {

            PPMarketOrder newPPMarketOrder = new PPMarketOrder();
            newPPMarketOrder.mProductName = mProductName;
            newPPMarketOrder.mProductCount = mProductCount;
            newPPMarketOrder.mProductUnitPrice = mProductUnitPrice;
            // The total is computed once here in int arithmetic, e.g. the default PRICE of 1590
            // with count 2 gives 3180. Changing count or price after create() does not update it,
            // and products beyond the int range wrap.
            newPPMarketOrder.mProductTotalPrice = mProductUnitPrice * mProductCount;
            newPPMarketOrder.mCustomerName = mCustomerName;
            newPPMarketOrder.mCustomerPhone = mCustomerPhone;
            newPPMarketOrder.mIsNeedBusinessNumber = mIsNeedBusinessNumber;
            newPPMarketOrder.mBusinessNumber = mBusinessNumber;
            newPPMarketOrder.mBusinessTitle = mBusinessTitle;
            newPPMarketOrder.mNote = mNote;
            newPPMarketOrder.mFamilyStoreNumber = mFamilyStoreNumber;
            newPPMarketOrder.mInfo = mInfo;

            return newPPMarketOrder;
        }
    }

    /**
     * Public and not final, so any code can change the default unit price for Builders created
     * afterwards.
     */
    public static int PRICE = 1590;

    private String mProductName;
    private int mProductCount;
    private int mProductUnitPrice;
    private int mProductTotalPrice;
    private String mCustomerName;
    private String mCustomerPhone;
    private boolean mIsNeedBusinessNumber;
    private String mBusinessNumber;
    private String mBusinessTitle;
    private String mNote;
    private String mFamilyStoreNumber;
    private String mInfo;

    /**
     * Private, so orders come only from Builder.create().
     */
    private PPMarketOrder() {

    }

    public String getProductName() { return mProductName; }

    public int getProductCount() { return mProductCount; }

    public int getProductUnitPrice() { return mProductUnitPrice; }

    /**
     * Precomputed in create() and not recalculated from count and unit price.
     */
    public int getProductTotalPrice() { return mProductTotalPrice; }

    public String getCustomerName() { return mCustomerName; }

    public String getCustomerPhone() { return mCustomerPhone; }

    public boolean getIsNeedBusinessNumber() { return mIsNeedBusinessNumber; }

    public String getBusinessNumber() { return mBusinessNumber; }

    public String getBusinessTitle() { return mBusinessTitle; }

    public String getFamilyStoreNumber() { return mFamilyStoreNumber; }

    public String getNote() { return mNote; }

    public String getInfo() { return mInfo; }

}
