/*
 * Holds a schedule (periode string plus start and end dates), a method and its arguments, and
 * turns the schedule into a Quartz Trigger. The trigger is built as soon as periode, start and end
 * are all set, or on first access. run() starts the shared scheduler if needed and hands
 * TaskService a job that calls the method with the argument array. Jackson writes dates as
 * "yyyy-MM-dd HH:mm:ss Z" strings, the same pattern DateUtils.parse reads, and leaves the method
 * and trigger out of JSON.
 */
package io.github.prinevik.task;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.github.prinevik.functional.interfaces.Blank0;
import io.github.prinevik.functional.interfaces.Function;

import java.util.Date;

import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class Task {
	private Object[] argument;
	private String nom;
	private Function method;
	private String[] formulaire;
	private String periode;
	private String methodName;
	
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE)
	private Date startDate;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE)
	private Date endDate;
	private Trigger trigger;
	/**
	 * One TaskService is shared by every Task. If building it throws SchedulerException, the trace
	 * is printed and the field stays null, which run() then rejects.
	 */
	private static TaskService service = getService();

	public String getNom() {
		return nom;
	}

	@JsonIgnore
	public Function getMethod() {
		return method;
	}
	
	public String getMethodName() {
		return methodName;
	}
	

	public String[] getFormulaire() {
		return formulaire;
	}

	public String getPeriode() {
		return periode;
	}

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE)
	public Date getStartDate() {
		return startDate;
	}

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE)
	public Date getEndDate() {
		return endDate;
	}

	public Object[] getArgument() {
		return argument;
	}

	/**
	 * Built on first access from the current periode and dates, so a task whose setters never had
	 * all three fields set still gets a trigger here.
	 */
	@JsonIgnore
	public Trigger getTrigger() {
		if (this.trigger == null) {
			setTrigger();
		}
		return this.trigger;
	}
	
	/**
	 * Counts from the start date rather than from the current time.
	 */
	public Date[] getNextDate(int nb) {
		return getNextDate(getStartDate(), nb);
	}
	
	/**
	 * Each entry is the first fire time after the previous one. For example, with nb = 3 you get
	 * the next three fire times after now. The entries after the last fire time stay null.
	 */
	public Date[] getNextDate(Date now, int nb) {
		getTrigger().getNextFireTime();
		Date[] rep = new Date[nb];
		for (int i = 0; i < nb; i++) {
			// Each result is the reference for the next call. For a trigger firing every 2
			// seconds, starting from 10:00:00 with nb = 3, this gives 10:00:02, 10:00:04 and
			// 10:00:06.
			rep[i] = now = getTrigger().getFireTimeAfter(now);
			if (now == null) break;
		}
		return rep;
	}
	
	private static TaskService getService() {
		try {
			if (service == null) {
				service = new TaskService();
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		return service;
	}

	
	/**
	 * The job reads the method and arguments when it fires, not when run() is called, so setter
	 * calls made after scheduling change what later runs do.
	 */
	public void run() throws Exception {
		if(service == null)
			throw new Exception("service is not running");
		if(!service.getScheduler().isStarted()) {
			service.getScheduler().start();
		}
		if(!service.getScheduler().isStarted())
			throw new Exception("scheduler is not running");
		service.schedule(() -> {
			if (getMethod() != null) {
				getMethod().run(getArgument());
			}
			return 0;
		}, getTrigger());
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	@JsonIgnore
	public void setMethod(Function method) {
		this.method = method;
	}
	
	@JsonIgnore
	public <T> void setMethod(Blank0<T> method) {
		this.method = method;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setFormulaire(String... formulaire) {
		this.formulaire = formulaire;
	}

	public void setPeriode(String periode) {
		this.periode = periode;
		// The trigger is rebuilt only once all three schedule fields are non-null. The constructor
		// calls this first, while both dates are still null, so no trigger is built at that point.
		if (getStartDate() != null && getEndDate() != null) {
			setTrigger();
		}
	}

	public void setStartDate(
			@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE) Date startDate) {
		this.startDate = startDate;
		if (getEndDate() != null && getPeriode() != null) {
			setTrigger();
		}
	}

	public void setEndDate(
			@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss Z", timezone = JsonFormat.DEFAULT_TIMEZONE) Date endDate) {
		this.endDate = endDate;
		if (getStartDate() != null && getPeriode() != null) {
			setTrigger();
		}
	}

	public void setArgument(Object... argument) {
		this.argument = argument;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	/**
	 * Replaces any trigger, including one given directly, with one built from the current periode
	 * and dates.
	 */
	public Trigger setTrigger() {
		setTrigger(TaskService.trigger(getPeriode(), getStartDate(), getEndDate()));
		return trigger;
	}

	public Task() {
	}
	
	/**
	 * The first date is the start and the second the end. Null entries are skipped, and with more
	 * than two dates the end is not set. With only a periode, getTrigger() builds the trigger
	 * later.
	 */
	public Task(String periode, Date ... date) {
		setPeriode(periode);
		if (date.length > 0 && date[0] != null) {
			setStartDate(date[0]);
		}	
		if (date.length == 2 && date[1] != null) {
			setEndDate(date[1]);
		}
	}

}
