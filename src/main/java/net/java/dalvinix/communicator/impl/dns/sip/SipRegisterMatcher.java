package net.java.dalvinix.communicator.impl.dns.sip;

import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.stack.SIPClientTransaction;

import javax.sip.message.Request;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hamcrest matcher to check for a SIP REGISTER
 */
public class SipRegisterMatcher extends TypeSafeMatcher<Request>
{
    private String mActTo;
    private String mMethod;
    private SIPClientTransaction mSipTrans;

    public SipRegisterMatcher()
    {
    }

    /**
     * This matcher checks a transaction contains a REGISTER, and optionally sets its "original request".
     * @param sipTrans OPTIONAL transaction that if matched will have its "original request" set
     */
    public SipRegisterMatcher(SIPClientTransaction sipTrans)
    {
        mSipTrans = sipTrans;
    }

    /**
     * @param request the request to test for matching
     * @return true if the request is a REGISTER addressed to the test user
     */
    @Override
    protected boolean matchesSafely(Request request)
    {
        boolean rc = false;

        if (null != request)
        {
            // A request with no To header throws here instead of returning false.
            mActTo = request.getHeader("To").toString();
            mMethod = request.getMethod();
            // Uses a substring test, so any To header that contains the user at the domain
            // matches, whatever display name or tags it carries.
            if ((mActTo.contains(DNSSipUtils.sUser + "@sipprovider.example")) && (Request.REGISTER.equals(mMethod)))
            {
                rc = true;
                if (null != mSipTrans)
                {
                    // Matching has a side effect: the transaction's original request is set to the
                    // matched REGISTER.
                    mSipTrans.setOriginalRequest((SIPRequest)request);
                }
            }
        }

        return rc;
    }

    /**
     * The argument type, which TypeSafeMatcher checks before it calls matchesSafely().
     */
    public Class<?> type() { return Request.class; }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a REGISTER to " + DNSSipUtils.sUser);
    }
}
