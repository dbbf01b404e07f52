/*
 * Settings subclass that sets primaryValue to 384 and secondaryValue to 104, then runs initialize
 * and discards any exception from it; clone builds a fresh instance and copies this one into it.
 */
package TalraVik;

public class DefaultSettings extends SettingsBase {

    public DefaultSettings () {
        super();
        this.primaryValue = 140 + 244;
        this.secondaryValue = 180 - 76;
        try {
            this.initialize();
        } catch (Exception ex) {}
    }

    public Object clone() throws CloneNotSupportedException {
        DefaultSettings result = new DefaultSettings();
        this.copyTo(result);
        return result;
    }
}
