// Stand-in for the trading-partner server: a business document with its envelope fields.
package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * Its document form: InternalID, ConversationID, DocType (a document with TypeID and TypeName),
 * Persisted (Boolean, or the string "true"), SenderID and ReceiverID (the partners' IDs), Sender
 * and Receiver (documents of the partners' profile fields), Attributes (a document of the
 * document's attributes by name) and Content (a document).
 */
public class BizDocEnvelope implements IDataCodable {
    private String internalId;
    private String conversationId;
    private BizDocType docType;
    private boolean persisted;
    private String senderId;
    private String receiverId;
    private IData sender;
    private IData receiver;
    private IData attributes;
    private IData content;

    public BizDocEnvelope() {
    }

    public String getInternalId() {
        return internalId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public BizDocType getDocType() {
        return docType;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    /** The sender's profile fields, or null. */
    public IData getSender() {
        return sender;
    }

    /** The receiver's profile fields, or null. */
    public IData getReceiver() {
        return receiver;
    }

    /** The document's attributes by name, or null. */
    public IData getAttributes() {
        return attributes;
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "InternalID", internalId);
        IDataUtil.put(c, "ConversationID", conversationId);
        if (docType != null) {
            IDataUtil.put(c, "DocType", IDataFactory.create(new Object[][] {
                    {"TypeID", docType.getId()}, {"TypeName", docType.getName()}}));
        }
        IDataUtil.put(c, "Persisted", Boolean.valueOf(persisted));
        Object[][] optional = {{"SenderID", senderId}, {"ReceiverID", receiverId}, {"Sender", sender},
            {"Receiver", receiver}, {"Attributes", attributes}};
        for (Object[] entry : optional) {
            if (entry[1] != null) {
                IDataUtil.put(c, (String) entry[0], entry[1]);
            }
        }
        if (content != null) {
            IDataUtil.put(c, "Content", content);
        }
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        internalId = IDataUtil.getString(c, "InternalID");
        conversationId = IDataUtil.getString(c, "ConversationID");
        IData type = IDataUtil.getIData(c, "DocType");
        persisted = IDataUtil.getBoolean(c, "Persisted");
        senderId = IDataUtil.getString(c, "SenderID");
        receiverId = IDataUtil.getString(c, "ReceiverID");
        sender = IDataUtil.getIData(c, "Sender");
        receiver = IDataUtil.getIData(c, "Receiver");
        attributes = IDataUtil.getIData(c, "Attributes");
        content = IDataUtil.getIData(c, "Content");
        c.destroy();
        docType = null;
        if (type != null) {
            IDataCursor tc = type.getCursor();
            docType = new BizDocType(IDataUtil.getString(tc, "TypeID"), IDataUtil.getString(tc, "TypeName"));
            tc.destroy();
        }
    }

    @Override
    public String toString() {
        return "BizDocEnvelope[" + internalId + "]";
    }
}
