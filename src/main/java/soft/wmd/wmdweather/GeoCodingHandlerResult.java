package soft.wmd.wmdweather;

/**
 * Hierarchical results for a google result
 *
 */
public class GeoCodingHandlerResult {
	public String cityLongName = null;
	public String cityShortName = null;
	public String countryLongName = null;
	public String countryShortName = null;
}
