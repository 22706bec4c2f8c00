package stepdata;

/**
 * One row of the step provider: a span of time and the steps counted in it.
 */
public class StepRecord {
    private final int id;
    private final long beginTime;
    private final long endTime;
    private final int mode;
    private final int steps;

    /**
     * Parameters follow PROJECTION's order, so a cursor row maps across column by column.
     */
    public StepRecord(int id, long beginTime, long endTime, int mode, int steps) {
        this.id = id;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.mode = mode;
        this.steps = steps;
    }

    public int getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return "StepRecord{id=" + id + ", begin=" + beginTime + ", end=" + endTime + ", mode=" + mode + ", steps=" + steps + "}";
    }
}
