/*
 * Edits the scalar optimizer settings of a StrategyAnalysis in a grid of spinners and combo boxes.
 * The controls are seeded from the analysis' current OptimizeSettings at construction. Edits stay
 * in the controls until applySettings copies them back. The genetic-algorithm rows appear only
 * while GENETIC is selected in the optimizer combo, and the grid is rebuilt whenever that
 * selection changes.
 */
package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.databean.StrategyAnalysis;

import controls.JsonSettingsReader;
import controls.ColumnMenuItemSource;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

public class OptimizeSettingsPanel extends JsonSettingsReader {
	private StrategyAnalysis analysis;
	private Spinner maxResultsSpinner, populationSizeSpinner, generationsSpinner, eliteSizeSpinner,
			crossOverSpinner, mutationProbabilitySpinner, mutationStrengthSpinner;
	private ComboBox optimizerCombo, metricCombo;

	public OptimizeSettingsPanel(ColumnMenuItemSource source, StrategyAnalysis analysis) {
		super(source);
		this.analysis = analysis;
		OptimizeSettings rs = analysis.getOptimizeSettings();
		// After the initial value come the minimum, maximum and step: max results 1–999,
		// population 5–999, generations 1–99, elite size 0–99, and each probability or strength
		// 0–1 in steps of 0.05.
		maxResultsSpinner = createIntSpinner(rs.getMaxResults(), 1, 999, 1);
		optimizerCombo = createComboBox(Optimizer.values(), rs.getOptimizer());
		metricCombo = createComboBox(OptimizeMetric.values(), rs.getMetric());
		populationSizeSpinner = createIntSpinner(rs.getPopulationSize(), 5, 999, 1);
		generationsSpinner = createIntSpinner(rs.getGenerations(), 1, 99, 1);
		eliteSizeSpinner = createIntSpinner(rs.getEliteSize(), 0, 99, 1);
		crossOverSpinner = createDoubleSpinner(rs.getCrossOverProbability(), 0, 1.0, 0.05);
		mutationProbabilitySpinner = createDoubleSpinner(rs.getMutationProbability(), 0, 1.0, 0.05);
		mutationStrengthSpinner = createDoubleSpinner(rs.getMutationStrength(), 0, 1.0, 0.05);
		
		// Update layout on a change to optimizer combo
		optimizerCombo.valueProperty().addListener((ChangeListener<Optimizer>)(val, o, c) -> {
			// buildLayout replaces the centre with a new grid, so focus is put back on the combo
			// the user was just using.
			buildLayout(); focusNode(optimizerCombo);
		});
    buildLayout();
	}

	private void buildLayout() {
  	GridPane grid = createGridPane();
  	int row = 0;
  	grid.addRow(row++, createLabel("LBL_MAX_RESULTS"), maxResultsSpinner);
  	grid.addRow(row++, createLabel("LBL_OPTIMIZE_METRIC"), metricCombo);
  	grid.addRow(row++, createLabel("LBL_OPTIMIZER"), optimizerCombo);
  	// Only GENETIC shows the population, generation, elite, crossover and mutation rows; for any
  	// other optimizer these controls keep their values but are not in the grid.
  	if (optimizerCombo.getValue() == Optimizer.GENETIC) {
  		grid.addRow(row++, createLabel("LBL_POPULATION_SIZE"), populationSizeSpinner);
    	grid.addRow(row++, createLabel("LBL_GENERATIONS"), generationsSpinner);
    	grid.addRow(row++, createLabel("LBL_ELITE_SIZE"), eliteSizeSpinner);
    	grid.addRow(row++, createLabel("LBL_CROSSOVER_PROBABILITY"), crossOverSpinner);
    	grid.addRow(row++, createLabel("LBL_MUTATION_PROBABILITY"), mutationProbabilitySpinner);
    	grid.addRow(row++, createLabel("LBL_MUTATION_STRENGTH"), mutationStrengthSpinner);
  	}
  	setCenter(grid);
  }
	
	/**
	 * Applies the panel's disabled flag to every control, including those left out of the current
	 * layout, so they are already in step when the optimizer switches to GENETIC.
	 */
	@Override
	public void updateDisabledState() {
		maxResultsSpinner.setDisable(isDisable());
		optimizerCombo.setDisable(isDisable());
		metricCombo.setDisable(isDisable());
		populationSizeSpinner.setDisable(isDisable());
		generationsSpinner.setDisable(isDisable());
		eliteSizeSpinner.setDisable(isDisable());
		crossOverSpinner.setDisable(isDisable());
		mutationProbabilitySpinner.setDisable(isDisable());
		mutationStrengthSpinner.setDisable(isDisable());
	}
	
  @Override
  public void applySettings() {
  	OptimizeSettings rs = analysis.getOptimizeSettings();
  	rs.setMaxResults(Util.toInt(maxResultsSpinner.getValue()));
  	rs.setOptimizer((Optimizer)optimizerCombo.getValue());
  	rs.setMetric((OptimizeMetric)metricCombo.getValue());
  	rs.setPopulationSize(Util.toInt(populationSizeSpinner.getValue()));
  	rs.setGenerations(Util.toInt(generationsSpinner.getValue()));
  	rs.setEliteSize(Util.toInt(eliteSizeSpinner.getValue()));
  	rs.setCrossOverProbability(Util.toDouble(crossOverSpinner.getValue()));
  	rs.setMutationProbability(Util.toDouble(mutationProbabilitySpinner.getValue()));
  	rs.setMutationStrength(Util.toDouble(mutationStrengthSpinner.getValue()));
  }
}
