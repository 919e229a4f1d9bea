package palio.modules.usersecurity.constraints;

import java.util.Date;

import palio.modules.usersecurity.UserSecurityException;
import palio.pelements.PUser;

import torn.util.DateUtils;

/**
 * Ograniczenie na maksymalny dopuszczalny wiek has\u0142a.
 */
public class UserSecurityAgeConstraint {

    public static final String name = "age"; // nazwa
    /**
     * dopuszczalny maksymalny wiek has\u0142a
     */
    private Long maxAge;

    public UserSecurityAgeConstraint(Long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Sprawdza czy wiek has\u0142a u\u017cytkownika nie przekracza dopuszczalnego wieku.
     *
     * @param user        u\u017cytkownik, kt\u00f3rego has\u0142o testujemy
     * @param currentDate obecna data, gdy <code>null</code> zostanie u\u017cyta bie\u017c\u0105ca data
     * @return <code>true</code> gdy wiek has\u0142a jest w porz\u0105dku, <code>false</code> gdy nie
     * @throws UserSecurityException zostanie rzucony je\u017celi <code>user</code> jest <code>null</code>
     */
    public boolean testUserPasswordAge(PUser user, Date currentDate) throws UserSecurityException {
        if (user == null)
            throw new UserSecurityException("Given user is null.");

        if (getMaxAge() == null)
            return true;

        if (currentDate == null)
            currentDate = new Date();

        Date lastChangeDate = user.getLastPasswordChangeDate();
        if (lastChangeDate == null)
            return false;

        if (currentDate.after(DateUtils.addDays(lastChangeDate, getMaxAge().intValue())))
            return false;

        return true;
    }

    public Long getMaxAge() {
        return maxAge;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return this.getClass().toString() + ": " + getName() + "(" + getMaxAge() + ")";
    }
}
