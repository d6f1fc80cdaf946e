-- A sample design: a counter that counts up or down, as its state register says.
library ieee;
use ieee.std_logic_1164.all;
use ieee.numeric_std.all;

entity counter is
  port (
    clk  : in std_logic;
    rst  : in std_logic;
    up   : in std_logic;
    q    : out std_logic_vector(3 downto 0);
    zero : out std_logic
  );
end entity counter;

architecture rtl of counter is
  type state_t is (IDLE, COUNT_UP, COUNT_DOWN);
  signal state : state_t;
  signal count : unsigned(3 downto 0);
begin
  step : process (clk)
  begin
    if rising_edge(clk) then
      if rst = '1' then
        state <= IDLE;
        count <= (others => '0');
      else
        case state is
          when IDLE =>
            if up = '1' then
              state <= COUNT_UP;
            else
              state <= COUNT_DOWN;
            end if;
          when COUNT_UP =>
            count <= count + 1;
          when COUNT_DOWN =>
            count <= count - 1;
        end case;
      end if;
    end if;
  end process step;

  flags : process (count)
  begin
    if count = 0 then
      zero <= '1';
    else
      zero <= '0';
    end if;
  end process flags;

  q <= std_logic_vector(count);
end architecture rtl;
