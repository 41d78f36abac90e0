/*
 * Adds business-document details to a published-document input definition: sender and receiver
 * roles, attribute names, and sender and receiver field lists. getIData adds these values to the
 * parent's IData under capitalised keys. setIData runs the parent pass first and then reads these
 * keys, together with DocumentName, DocumentType and Filter, into the inherited docName, docType
 * and filter fields.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTBizDocInputDef extends PRTPublishedDocInputDef 
{
    /**
     * These fields are public, so other code can change them directly and skip the setters.
     */
    public String senderRole;
    public String receiverRole;
    public String[] attribs;
    public String[] senderFields;
    public String[] receiverFields;
    
    public PRTBizDocInputDef(){}
    
    public void setSenderRole(String role){senderRole = role;}
    public void setReceiverRole(String role){receiverRole = role;}
    public void setAttribs(String[] attribs){this.attribs = attribs;}
    public void setSenderFields(String[] senderFields){this.senderFields = senderFields;}
    public void setReceiverFields(String[] receiverFields){this.receiverFields = receiverFields;}
    
    
    public String getSenderRole(){return senderRole;}
    public String getReceiverRole(){return receiverRole;}
    public String[] getAttribs(){return attribs;}
    public String[] getSenderFields(){return senderFields;}
    public String[] getReceiverFields(){return receiverFields;}
    

     
    /**
     * See com.wm.util.coder.IDataCodable.getIData()
     */
    @Override
    public IData getIData() 
    {
        IData data  = super.getIData();
        IDataCursor dataCur = data.getCursor();
 
        // The key names here must match the ones read in setIData, or a round trip will drop the
        // values.
        IDataUtil.put(dataCur, "SenderRole", senderRole);
        IDataUtil.put(dataCur, "ReceiverRole", receiverRole);
        // The attribs field is written under "Attributes", not under its own name.
        IDataUtil.put(dataCur, "Attributes", attribs);
        IDataUtil.put(dataCur, "SenderFields", senderFields);
        IDataUtil.put(dataCur, "ReceiverFields", receiverFields);
      
        dataCur.destroy();
 
        return data;
    }

    
    /**
     * Populates this PRTBizDocInputDef object from the given IData object.
     */
    @Override
    public void setIData(IData data)
    {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        // Each key that is missing leaves its field unchanged.
        if(dataCur.first("DocumentName"))
            docName = (String)dataCur.getValue();

        if(dataCur.first("DocumentType"))
            docType = (String)dataCur.getValue();

        if(dataCur.first("Filter"))
            filter = (String)dataCur.getValue();

        if(dataCur.first("SenderRole"))
            senderRole = (String)dataCur.getValue();

        if(dataCur.first("ReceiverRole"))
            receiverRole = (String)dataCur.getValue();
        
        // The stored value must really be a String[]; any other array type makes this cast throw
        // ClassCastException.
        if(dataCur.first("Attributes"))
            attribs = (String[])dataCur.getValue();

        if(dataCur.first("SenderFields"))
            senderFields = (String[])dataCur.getValue();

        if(dataCur.first("ReceiverFields"))
            receiverFields = (String[])dataCur.getValue();

       
        dataCur.destroy();
    }
             
}
