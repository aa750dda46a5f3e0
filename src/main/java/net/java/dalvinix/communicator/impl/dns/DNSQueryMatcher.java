package net.java.dalvinix.communicator.impl.dns;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;

/**
 * Matches a DNS query that asks for a name, with the type and class of the question of the answer
 * the test will give. Its flags are checked against a plain Lookup query's (RD set; QR, AD and CD
 * clear); each check can be switched off.
 */
public class DNSQueryMatcher extends TypeSafeMatcher<Message>
{
    private final String mName;
    private final Record mQuestion;
    /**
     * The four flags in the order matchesSafely() reads them: RD, QR, AD, CD.
     */
    private final boolean[] mChecks;

    /**
     * @param name the name asked for
     * @param response the answer, whose question gives the type and class
     */
    public DNSQueryMatcher(String name, Message response)
    {
        this(name, response, true, true, true, true);
    }

    /**
     * @param name the name asked for
     * @param response the answer, whose question gives the type and class
     * @param checkRD whether RD must be set
     * @param checkQR whether QR must be clear
     * @param checkAD whether AD must be clear
     * @param checkCD whether CD must be clear
     */
    public DNSQueryMatcher(String name, Message response, boolean checkRD, boolean checkQR, boolean checkAD, boolean checkCD)
    {
        mName = name;
        // Only the type and class of the answer's question are kept. The name to match is mName,
        // given apart.
        mQuestion = response.getQuestion();
        mChecks = new boolean[] {checkRD, checkQR, checkAD, checkCD};
    }

    @Override
    protected boolean matchesSafely(Message query)
    {
        Record question = query.getQuestion();
        Header header = query.getHeader();
        // The name is compared as text, ignoring case. An absolute name's text ends in a dot, so
        // mName has to carry it too, as in "corp.example.".
        return question.getName().toString().equalsIgnoreCase(mName) &&
               question.getType() == mQuestion.getType() &&
               question.getDClass() == mQuestion.getDClass() &&
               (!mChecks[0] || header.getFlag(Flags.RD)) &&
               (!mChecks[1] || !header.getFlag(Flags.QR)) &&
               (!mChecks[2] || !header.getFlag(Flags.AD)) &&
               (!mChecks[3] || !header.getFlag(Flags.CD));
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a query for " + mName + " like " + mQuestion);
    }
}
