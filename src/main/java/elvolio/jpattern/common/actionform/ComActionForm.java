package elvolio.jpattern.common.actionform;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.database.IDataSet;

/**
 * A request's values and the data set answered to it.
 */
public class ComActionForm
{
	private CParamSet paramset;
	private IDataSet dataset;

	public CParamSet getParamset() {
		return paramset;
	}

	public void setParamSet(CParamSet paramset) {
		this.paramset = paramset;
	}

	public IDataSet getDataset() {
		return dataset;
	}

	public void setDataset(IDataSet dataset) {
		this.dataset = dataset;
	}
}
