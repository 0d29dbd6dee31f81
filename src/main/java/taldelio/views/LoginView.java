/*
 * A login form for e-mail and password. Enter in the password field or a click on the button runs
 * one listener. It rejects empty input, calls ApiConnection.login, and on success stores the
 * e-mail in Core and opens the home view; otherwise it shows a warning dialog.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LoginView extends JPanel {

	JTextField emailField;
	JPasswordField passwordField;

	public LoginView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("login_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		JPanel formPanel = new JPanel(new GridLayout(4, 1, 5, 5));
		// The right inset of 700 pixels keeps the fields narrow on the left side.
		formPanel.setBorder(new EmptyBorder(10, 10, 10, 700));
		JPanel formContainer = new JPanel(new BorderLayout());
		formContainer.add(formPanel, BorderLayout.NORTH);
		contentPanel.add(formContainer, BorderLayout.CENTER);

		JLabel emailLabel = new JLabel(Core.getInstance().labels.getString("login_email"));
		emailLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		formPanel.add(emailLabel);

		// The field is prefilled with the e-mail stored in Core, so after a successful login it is
		// already filled the next time the view is built.
		emailField = new JTextField(Core.getInstance().user_email);
		emailField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		formPanel.add(emailField);

		JLabel passwordLabel = new JLabel(Core.getInstance().labels.getString("login_password"));
		passwordLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		formPanel.add(passwordLabel);

		passwordField = new JPasswordField();
		passwordField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		formPanel.add(passwordField);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		ActionListener loginListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the e-mail is trimmed; the password is taken exactly as typed, so leading
				// or trailing spaces are part of it.
				String email = emailField.getText().trim();
				String password = new String(passwordField.getPassword());
				// Empty input never reaches the server and gets its own message.
				if (email.isEmpty() || password.isEmpty()) {
					JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("login_empty"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
				} else if (ApiConnection.login(email, password)) {
					// The e-mail is stored only after a successful login.
					Core.getInstance().user_email = email;
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					application.openHomeView();
				} else {
					JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("login_failed"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		// Enter is bound only on the password field, so Enter in the e-mail field does not log in.
		passwordField.addActionListener(loginListener);

		JButton loginButton = new JButton(Core.getInstance().labels.getString("login_button"));
		loginButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		loginButton.addActionListener(loginListener);
		buttonPanel.add(loginButton);
	}
}
