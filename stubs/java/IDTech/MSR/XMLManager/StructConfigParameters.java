// Stands for a uniMag reader's audio profile, which the app stores and hands back to the reader.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
